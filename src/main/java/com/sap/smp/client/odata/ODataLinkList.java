package com.sap.smp.client.odata;

/**
 * The links of a navigation property that points to many entities.
 */
public interface ODataLinkList extends ODataPayload {
}
