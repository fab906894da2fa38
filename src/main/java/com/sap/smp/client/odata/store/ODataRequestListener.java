/*
 * Callbacks for one scheduled request, each handed the execution whose status and response the
 * callee reads; requestFailed also brings the ODataException.
 */
package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.exception.ODataException;

/**
 * Told how a scheduled request goes; requestFinished comes last.
 */
public interface ODataRequestListener {

	void requestStarted(ODataRequestExecution requestExecution);

	void requestCacheResponse(ODataRequestExecution requestExecution);

	void requestServerResponse(ODataRequestExecution requestExecution);

	void requestFailed(ODataRequestExecution requestExecution, ODataException exception);

	void requestFinished(ODataRequestExecution requestExecution);
}
