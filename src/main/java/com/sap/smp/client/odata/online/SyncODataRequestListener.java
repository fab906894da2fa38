/*
 * Lets a thread wait for an asynchronous OData request, then receive its response as a plain
 * return or its failure as a throw. Callbacks record the latest response and any failure, and
 * requestFinished releases a one-count latch. The caller waits with waitForResults and, once that
 * returns true, calls getResults. getResults returns the response or rethrows the recorded
 * exception as one of three declared types.
 */
package com.sap.smp.client.odata.online;

import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.exception.ODataContractViolationException;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.exception.ODataNetworkException;
import com.sap.smp.client.odata.exception.ODataParserException;
import com.sap.smp.client.odata.store.ODataRequestExecution;
import com.sap.smp.client.odata.store.ODataRequestListener;
import com.sap.smp.client.odata.store.ODataResponse;
import com.sap.smp.client.odata.store.ODataResponseSingle;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Implement synchronous execution of the request.
 */

final class SyncODataRequestListener implements ODataRequestListener {

  /**
   * Set by requestFailed, or by requestServerResponse for a media resource; read by getResults
   * after the latch opens.
   */
  private ODataException exception;
  private ODataResponse response;
  /**
   * The count is one, so the first requestFinished releases every waiter and later calls have no
   * further effect.
   */
  private final CountDownLatch latch = new CountDownLatch(1);

  @Override
  public void requestStarted(final ODataRequestExecution requestExecution) {
  }

  @Override
  public void requestCacheResponse(final ODataRequestExecution requestExecution) {
    // A cached response is stored here, but a later server response overwrites it.
    response = requestExecution.getResponse();
  }

  @Override
  public void requestServerResponse(final ODataRequestExecution requestExecution) {
    response = requestExecution.getResponse();
    // Media resources cannot be read through this synchronous path. A single response carrying one
    // is turned into a contract violation, while the response itself is still stored.
    if (response instanceof ODataResponseSingle) {
      if (((ODataResponseSingle) response).getPayloadType() == ODataPayload.Type.MediaResource) {
        exception = new ODataContractViolationException(ODataContractViolationException.ErrorCode.MediaResourceReadSynchronously);
      }
    }
  }

  @Override
  public void requestFailed(final ODataRequestExecution requestExecution, final ODataException exception) {
    response = requestExecution.getResponse();
    this.exception = exception;
  }

  @Override
  public void requestFinished(final ODataRequestExecution request) {
    latch.countDown();
  }

  /**
   * The timeout is in milliseconds. The call returns false if requestFinished was not called in
   * time, in which case the recorded fields may still be unset.
   */
  boolean waitForResults(final long timeout) throws InterruptedException {
    return latch.await(timeout, TimeUnit.MILLISECONDS);
  }


  /**
   * If there is an exception recorded for this request, the executing thread will receive it now
   *
   * @return response object for this request
   * @throws ODataNetworkException            if an error occurred during request execution
   * @throws ODataParserException             if the response could not be parsed
   * @throws ODataContractViolationException  if the request violated the API contract
   */
  ODataResponse getResults()
      throws ODataNetworkException, ODataParserException,
      ODataContractViolationException {


    // With no recorded failure, the stored response is returned, which is null if no response
    // callback ran.
    if (exception == null) {
      if (response == null) {
      }

      return response;
    } else {

      // A network failure that has a response is rewrapped with the same error code and the status
      // code from the response headers. For example, a Code header of 404 gives statusCode 404;
      // the message is empty and the response is attached.
      if (exception instanceof ODataNetworkException) {
        if (response == null) {
          throw (ODataNetworkException) exception;
        } else {
          final Map<ODataResponse.Headers, String> headers = response.getHeaders();
          String statusCode = null;

          if (headers != null) {
            statusCode = String.valueOf(headers.get(ODataResponse.Headers.Code));
          }

          throw new ODataNetworkException((ODataNetworkException.ErrorCode) exception.errorCode, exception,
              new ODataNetworkException.AdditionalNetworkExceptionInfo(statusCode, "", response));
        }
      } else if (exception instanceof ODataParserException) {
        throw (ODataParserException) exception;
      } else if (exception instanceof ODataContractViolationException) {
        throw (ODataContractViolationException) exception;
      } else {
        // Any other exception type is replaced by a generic InternalError network exception that
        // does not carry the original as its cause.
        throw new ODataNetworkException(ODataNetworkException.ErrorCode.InternalError);
      }
    }
  }


}
