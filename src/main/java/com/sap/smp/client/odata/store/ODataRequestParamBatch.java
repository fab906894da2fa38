package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.exception.ODataException;

import java.util.Map;

/**
 * A batch of read requests and change sets, sent in one $batch request.
 */
public interface ODataRequestParamBatch extends ODataRequestParam {

	void add(ODataRequestBatchItem item) throws ODataException;

	int size();

	ODataRequestBatchItem get(int index);

	Map<String, String> getCustomHeaders();
}
