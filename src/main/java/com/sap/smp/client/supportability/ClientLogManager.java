package com.sap.smp.client.supportability;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import android.content.Context;

/**
 * Sets the level and destinations of the client loggers, reads back the entries they kept, uploads
 * the file loggers' entries and wipes them. A logger with the FILESYSTEM destination appends to
 * "&lt;logger id&gt;.log" in the app's files folder.
 */
public class ClientLogManager {

	private final Supportability supportability_;
	private final Context context_;

	ClientLogManager(Supportability supportability, Context context) {
		this.supportability_ = supportability;
		this.context_ = context;
	}

	/** Sets the level of every logger, present and future. */
	public void setLogLevel(ClientLogLevel level) {
		supportability_.setLogLevel(level);
	}

	public ClientLogger getLogger(String id) {
		return supportability_.getClientLogger(context_, id);
	}

	public void setLogDestination(EnumSet<ClientLogDestination> destinations, String loggerId) {
		getLogger(loggerId).setLogDestination(destinations, getLogFile(loggerId));
	}

	/**
	 * Returns the entries the logger kept whose level passes the given level (every entry for
	 * ALL), oldest first.
	 */
	public List<ClientLogEntry> getLogEntriesForLogger(String loggerId, ClientLogLevel level) {
		List<ClientLogEntry> result = new ArrayList<ClientLogEntry>();
		for (ClientLogEntry entry : getLogger(loggerId).getEntries()) {
			if (entry.getLogLevel().isEnabled(level)) {
				result.add(entry);
			}
		}
		return result;
	}

	/**
	 * Sends the entries of every logger with the FILESYSTEM destination, a line each, through the
	 * uploader; the listener hears the outcome from it.
	 */
	public void uploadClientLogs(SupportabilityUploader uploader, UploadListener listener) {
		StringBuilder body = new StringBuilder();
		for (ClientLogger logger : supportability_.getLoggers()) {
			if (logger.hasLogDestination(ClientLogDestination.FILESYSTEM)) {
				for (ClientLogEntry entry : logger.getEntries()) {
					body.append(logger.toLine(entry));
				}
			}
		}
		byte[] content;
		try {
			content = body.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		uploader.upload("text/plain; charset=UTF-8", content, listener);
	}

	/** Drops every logger's entries and deletes the log files, then tells the listener. */
	public void wipeClientLogs(WipeLogListener listener) {
		for (ClientLogger logger : supportability_.getLoggers()) {
			logger.wipe();
		}
		if (listener != null) {
			listener.onFinished();
		}
	}

	private File getLogFile(String loggerId) {
		return new File(context_.getFilesDir(), loggerId + ".log");
	}
}
