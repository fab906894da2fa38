package com.sap.smp.client.odata.store;

/**
 * Modifying requests of a batch that succeed or fail together.
 */
public interface ODataRequestChangeSet extends ODataRequestBatchItem {

	int size();

	ODataRequestParamSingle get(int index);
}
