package com.sap.smp.client.odata.offline.common;

import android.content.Context;

import com.sap.smp.client.supportability.ClientLogLevel;

/**
 * End-to-end trace of one store operation (open, flush or refresh). No trace is recorded here, so
 * the operation sends no trace headers; its end and failure are logged.
 */
public class OfflineStoreE2ETrace {
  private boolean failed;

  private OfflineStoreE2ETrace() {
  }

  public static OfflineStoreE2ETrace startTrace(Context context) {
    return new OfflineStoreE2ETrace();
  }

  /**
   * The trace headers as stream parameters, each ending with ";"; empty without a trace.
   */
  public String getTraceHeaders() {
    return "";
  }

  public void requestFailed() {
    failed = true;
  }

  public void endTrace(String operation) {
    OfflineStoreLogger.log(ClientLogLevel.DEBUG, operation + (failed ? " failed." : " ended."));
  }
}
