package com.sap.smp.client.odata.store;

/**
 * What a batch holds: a single read request or a change set.
 */
public interface ODataRequestBatchItem {
}
