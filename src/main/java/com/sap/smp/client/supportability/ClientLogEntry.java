package com.sap.smp.client.supportability;

import java.util.Date;

/**
 * One message a logger let through, with its level and the time it was logged.
 */
public class ClientLogEntry {

	private final ClientLogLevel logLevel_;
	private final String message_;
	private final Date date_;

	ClientLogEntry(ClientLogLevel level, String message, Date date) {
		this.logLevel_ = level;
		this.message_ = message;
		this.date_ = date;
	}

	public ClientLogLevel getLogLevel() {
		return logLevel_;
	}

	public String getMessage() {
		return message_;
	}

	public Date getDate() {
		return date_;
	}
}
