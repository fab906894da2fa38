package com.sap.smp.client.supportability;

import android.util.Log;

/**
 * A named logger. Each message whose level the logger's level lets through is written to the Android log
 * under the logger's id.
 */
public class ClientLogger {

	private final String id_;
	private ClientLogLevel logLevel_ = ClientLogLevel.ERROR;

	ClientLogger(String id) {
		this.id_ = id;
	}

	public ClientLogLevel getLogLevel() {
		return logLevel_;
	}

	void setLogLevel(ClientLogLevel level) {
		this.logLevel_ = level;
	}

	public void logDebug(String message) {
		log(ClientLogLevel.DEBUG, message, null);
	}

	public void logDebug(String message, Throwable t) {
		log(ClientLogLevel.DEBUG, message, t);
	}

	public void logInfo(String message) {
		log(ClientLogLevel.INFO, message, null);
	}

	public void logInfo(String message, Throwable t) {
		log(ClientLogLevel.INFO, message, t);
	}

	public void logWarning(String message) {
		log(ClientLogLevel.WARNING, message, null);
	}

	public void logWarning(String message, Throwable t) {
		log(ClientLogLevel.WARNING, message, t);
	}

	public void logError(String message) {
		log(ClientLogLevel.ERROR, message, null);
	}

	public void logError(String message, Throwable t) {
		log(ClientLogLevel.ERROR, message, t);
	}

	public void log(ClientLogLevel level, String message) {
		log(level, message, null);
	}

	private void log(ClientLogLevel level, String message, Throwable t) {
		if (level == null || !level.isEnabled(logLevel_)) {
			return;
		}
		String text = (t == null) ? message : message + "\n" + Log.getStackTraceString(t);
		Log.println(priorityOf(level), id_, text == null ? "null" : text);
	}

	private static int priorityOf(ClientLogLevel level) {
		switch (level) {
		case ERROR:
			return Log.ERROR;
		case WARNING:
			return Log.WARN;
		case INFO:
			return Log.INFO;
		case DEBUG:
			return Log.DEBUG;
		default:
			return Log.VERBOSE;
		}
	}
}
