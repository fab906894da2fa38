package com.dorvodor.mutils.log;

/**
 * Thrown when a log operation cannot run, e.g. before LogManager.initialize.
 */
public class LogException extends Exception {
	private static final long serialVersionUID = 1L;

	public LogException(String message) {
		super(message);
	}

	public LogException(Throwable cause) {
		super(cause);
	}
}
