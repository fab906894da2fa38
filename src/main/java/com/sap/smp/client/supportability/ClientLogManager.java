package com.sap.smp.client.supportability;

import java.io.File;
import java.io.IOException;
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
	 * uploader on a thread of its own; the listener hears there whether the server took them (a 2xx
	 * status).
	 */
	public void uploadClientLogs(final SupportabilityUploader uploader, final UploadListener listener) {
		StringBuilder body = new StringBuilder();
		for (ClientLogger logger : supportability_.getLoggers()) {
			if (logger.hasLogDestination(ClientLogDestination.FILESYSTEM)) {
				for (ClientLogEntry entry : logger.getEntries()) {
					body.append(logger.toLine(entry));
				}
			}
		}
		final byte[] content;
		try {
			content = body.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int status = uploader.sendData(content, "text/plain; charset=UTF-8");
					if (status >= 200 && status < 300) {
						listener.onUploadSuccess();
					} else {
						listener.onUploadFailure(status, "The server answered " + status);
					}
				} catch (IOException e) {
					listener.onUploadFailure(0, e.getMessage());
				}
			}
		}, "ClientLogUpload").start();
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
