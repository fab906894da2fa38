package com.sap.smp.client.odata.store;

import java.util.List;

/**
 * The answer to a batch: an item for each item of the request, in order.
 */
public interface ODataResponseBatch extends ODataResponse {

	List<ODataResponseBatchItem> getResponses();
}
