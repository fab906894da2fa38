/*
 * Bridges the asynchronous HTTP conversation callbacks to a caller that blocks on a CountDownLatch
 * supplied at construction. Each cancellation or communication-error callback logs at ERROR level
 * and records an ODataNetworkException describing the cause. Only onCompletion marks the
 * conversation done and counts the latch down. Once the wait returns, the caller reads isCompleted
 * and getException to learn the outcome.
 */
package com.sap.smp.client.odata.online;

import com.sap.smp.client.httpc.events.ICancellationEvent;
import com.sap.smp.client.httpc.listeners.IConversationFlowListener;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.exception.ODataNetworkException;
import com.sap.smp.client.supportability.ClientLogLevel;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Implement synchronous execution of the request.
 */
class SyncConversationListener implements IConversationFlowListener {


  /**
   * Holds the latest failure; a later callback replaces an earlier one, so only the last cause is
   * reported.
   */
  private ODataException exception;
  /**
   * Created by the caller, which awaits it; this class only counts it down.
   */
  private CountDownLatch doneSignal;
  private boolean completed;

  public SyncConversationListener(final CountDownLatch signal) {
    this.doneSignal = signal;
    this.completed = false;
  }

  @Override
  public void onCancellationByRequestFilter(final ICancellationEvent iCancellationEvent) {
    if (ClientLogLevel.ERROR
        .isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
      OnlineODataStore.getLogger().logError("Cancellation by request filter");
    }

    // Each cancellation callback builds the same NetworkError, with no status code or response and
    // only a message naming the cancellation source. The event argument is not inspected.
    exception = new ODataNetworkException(
        ODataNetworkException.ErrorCode.NetworkError,
        new ODataNetworkException.AdditionalNetworkExceptionInfo(null, "Cancellation by request filter", null)
    );
  }

  @Override
  public void onCancellationByRequestListener(final ICancellationEvent iCancellationEvent) {
    if (ClientLogLevel.ERROR
        .isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
      OnlineODataStore.getLogger().logError("Cancellation by request listener");
    }

    exception = new ODataNetworkException(
        ODataNetworkException.ErrorCode.NetworkError,
        new ODataNetworkException.AdditionalNetworkExceptionInfo(null, "Cancellation by request listener", null)
    );

  }

  @Override
  public void onCancellationByResponseFilter(final ICancellationEvent iCancellationEvent) {
    if (ClientLogLevel.ERROR
        .isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
      OnlineODataStore.getLogger().logError("Cancellation by response filter");
    }

    exception = new ODataNetworkException(
        ODataNetworkException.ErrorCode.NetworkError,
        new ODataNetworkException.AdditionalNetworkExceptionInfo(null, "Cancellation by response filter", null)
    );
  }

  @Override
  public void onExternalCancellation(final ICancellationEvent iCancellationEvent) {
    if (ClientLogLevel.ERROR
        .isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
      OnlineODataStore.getLogger().logError("External cancellation");
    }

    exception = new ODataNetworkException(
        ODataNetworkException.ErrorCode.NetworkError,
        new ODataNetworkException.AdditionalNetworkExceptionInfo(null, "External cancellation", null)
    );
  }

  @Override
  public void onMaximumRestartsReached(final ICancellationEvent iCancellationEvent) {
    if (ClientLogLevel.ERROR
        .isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
      OnlineODataStore.getLogger().logError("Maximum restarts reached");
    }

    exception = new ODataNetworkException(
        ODataNetworkException.ErrorCode.NetworkError,
        new ODataNetworkException.AdditionalNetworkExceptionInfo(null, "Maximum restarts reached", null)
    );
  }

  @Override
  public void onCommunicationError(final IOException e) {
    if (ClientLogLevel.ERROR
        .isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
      OnlineODataStore.getLogger().logError("Communication error");
    }

    // Unlike the cancellation paths, this one keeps the IOException as the cause.
    exception = new ODataNetworkException(
        ODataNetworkException.ErrorCode.NetworkError, e,
        new ODataNetworkException.AdditionalNetworkExceptionInfo(null, "Communication error", null)
    );
  }

  @Override
  public void onCompletion() {
    // Setting completed before countDown means a thread released from await sees true, because
    // latch actions before countDown happen-before a successful await returns.
    completed = true;
    doneSignal.countDown();
  }

  public boolean isCompleted() {
    return completed;
  }

  public ODataException getException() {
    return exception;
  }

}
