package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.ODataPayload;

/**
 * The answer to one request, with its payload.
 */
public interface ODataResponseSingle extends ODataResponse, ODataResponseBatchItem {

	ODataPayload.Type getPayloadType();

	ODataPayload getPayload();
}
