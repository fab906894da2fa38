package com.dorvodor.mutils.log;

import android.util.Log;

/**
 * Writes the library's own trace messages to the Android log.
 */
public class TraceLog {
	private static final String TAG = "mutils";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String msg, Throwable t) {
		Log.e(TAG, msg, t);
	}
}
