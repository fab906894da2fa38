package com.sap.smp.client.odata.offline.common;

import android.content.Context;

import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;

/**
 * Logs the messages of the offline store through the supportability client logger of the offline
 * store.
 */
public class OfflineStoreLogger {
  private static final String LOGGER_ID = "com.sap.smp.client.odata.offline";

  private static Context context;

  private OfflineStoreLogger() {
  }

  public static synchronized void setContext(Context context) {
    OfflineStoreLogger.context = context;
  }

  private static synchronized ClientLogger logger() {
    return Supportability.getInstance().getClientLogger(context, LOGGER_ID);
  }

  public static ClientLogLevel getClientLogLevel() {
    return logger().getLogLevel();
  }

  /**
   * Logs the message of a message code, filled with the arguments.
   */
  public static void log(ClientLogLevel level, MessageCode messageCode, Object... args) {
    if (level.isEnabled(getClientLogLevel())) {
      logger().log(level, String.format(messageCode.getMessage(), args));
    }
  }

  public static void log(ClientLogLevel level, String message) {
    logger().log(level, message);
  }

  public static void logError(Throwable t) {
    logger().logError(String.valueOf(t.getMessage()), t);
  }
}
