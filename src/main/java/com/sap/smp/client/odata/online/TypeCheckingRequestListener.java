package com.sap.smp.client.odata.online;

import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.exception.ODataContractViolationException;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.store.ODataRequestExecution;
import com.sap.smp.client.odata.store.ODataRequestListener;
import com.sap.smp.client.odata.store.ODataResponse;
import com.sap.smp.client.odata.store.ODataResponseSingle;

/**
 * Hands every callback on to the caller's listener, and checks that a server response carries the
 * payload type the request expects. A response with another payload type reaches the caller as
 * requestFailed with WrongResponseType. No payload (None, e.g. 204) always passes, and so does
 * every response when no type is expected.
 */
class TypeCheckingRequestListener implements ODataRequestListener {

	private final ODataRequestListener listener;
	private final ODataPayload.Type expectedType;

	TypeCheckingRequestListener(final ODataRequestListener listener, final ODataPayload.Type expectedType) {
		this.listener = listener;
		this.expectedType = expectedType;
	}

	@Override
	public void requestStarted(final ODataRequestExecution requestExecution) {
		listener.requestStarted(requestExecution);
	}

	@Override
	public void requestCacheResponse(final ODataRequestExecution requestExecution) {
		listener.requestCacheResponse(requestExecution);
	}

	@Override
	public void requestServerResponse(final ODataRequestExecution requestExecution) {
		final ODataResponse response = requestExecution.getResponse();
		if ((expectedType != null) && (response instanceof ODataResponseSingle)) {
			final ODataPayload.Type type = ((ODataResponseSingle) response).getPayloadType();
			if ((type != expectedType) && (type != ODataPayload.Type.None)) {
				listener.requestFailed(requestExecution, new ODataContractViolationException(
						ODataContractViolationException.ErrorCode.WrongResponseType));
				return;
			}
		}
		listener.requestServerResponse(requestExecution);
	}

	@Override
	public void requestFailed(final ODataRequestExecution requestExecution, final ODataException exception) {
		listener.requestFailed(requestExecution, exception);
	}

	@Override
	public void requestFinished(final ODataRequestExecution requestExecution) {
		listener.requestFinished(requestExecution);
	}
}
