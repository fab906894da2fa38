package com.sap.smp.client.supportability;

/**
 * Severity of a client log message, from the most verbose to the least.
 */
public enum ClientLogLevel {
	ALL,
	DEBUG,
	INFO,
	WARNING,
	ERROR;

	/**
	 * Tells whether a message of this level passes a logger set to the given level.
	 * @param loggerLevel the level the logger is set to
	 * @return true when this level is at least as severe as the logger's level
	 */
	public boolean isEnabled(ClientLogLevel loggerLevel) {
		return loggerLevel != null && ordinal() >= loggerLevel.ordinal();
	}
}
