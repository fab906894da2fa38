package com.sap.maf.utilities.logger;

import android.util.Log;

/**
 * Writes the UI components' messages to the Android log, each one whose priority reaches the log
 * level (an android.util.Log priority: every priority).
 */
public class MAFLogger {

	private static final MAFLogger INSTANCE = new MAFLogger();
	private static final int LOG_LEVEL = Log.VERBOSE;

	private MAFLogger() {
	}

	public static MAFLogger getLogger() {
		return INSTANCE;
	}

	public static int getLogLevel() {
		return LOG_LEVEL;
	}

	/**
	 * Tells whether messages get through: the Android log always takes them.
	 */
	public boolean canLog() {
		return true;
	}

	public static void d(String tag, String msg) {
		log(Log.DEBUG, tag, msg, null);
	}

	public static void i(String tag, String msg) {
		log(Log.INFO, tag, msg, null);
	}

	public static void i(String tag, String msg, Throwable t) {
		log(Log.INFO, tag, msg, t);
	}

	public static void w(String tag, String msg) {
		log(Log.WARN, tag, msg, null);
	}

	public static void e(String tag, String msg) {
		log(Log.ERROR, tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable t) {
		log(Log.ERROR, tag, msg, t);
	}

	private static void log(int priority, String tag, String msg, Throwable t) {
		if (priority < LOG_LEVEL) {
			return;
		}
		String text = (t == null) ? msg : msg + "\n" + Log.getStackTraceString(t);
		Log.println(priority, tag, text == null ? "null" : text);
	}
}
