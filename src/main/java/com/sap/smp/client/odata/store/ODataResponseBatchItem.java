package com.sap.smp.client.odata.store;

/**
 * What a batch response holds: a single response or a change set's responses.
 */
public interface ODataResponseBatchItem {
}
