package com.sap.xscript.core;

/**
 * Warnings for the developer, written to the standard error stream.
 */
public abstract class DebugConsole {
	public static void warn(String message) {
		System.err.println(CharBuffer.join2("WARNING: ", message));
	}
	public static void warn(String message, RuntimeException error) {
		DebugConsole.warn(CharBuffer.join3(message, " ", String.valueOf(error)));
	}
}
