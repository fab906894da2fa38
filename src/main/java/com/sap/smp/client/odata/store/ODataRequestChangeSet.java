package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.exception.ODataException;

/**
 * Modifying requests of a batch that succeed or fail together.
 */
public interface ODataRequestChangeSet extends ODataRequestBatchItem {

	void add(ODataRequestParamSingle request) throws ODataException;

	int size();

	ODataRequestParamSingle get(int index);
}
