package com.sap.smp.client.supportability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;

/**
 * Entry point of the supportability features: hands out one {@link ClientLogger} per logger id and
 * the {@link ClientLogManager} that sets their levels and destinations.
 */
public class Supportability {

	private static final Supportability INSTANCE = new Supportability();

	private final Map<String, ClientLogger> loggers = new HashMap<String, ClientLogger>();
	private ClientLogLevel logLevel = ClientLogLevel.ERROR;

	private Supportability() {
	}

	public static Supportability getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the logger of the given id, the same one for each call with that id.
	 */
	public synchronized ClientLogger getClientLogger(Context context, String id) {
		ClientLogger logger = loggers.get(id);
		if (logger == null) {
			logger = new ClientLogger(id);
			logger.setLogLevel(logLevel);
			loggers.put(id, logger);
		}
		return logger;
	}

	/**
	 * Returns a log manager over the loggers; the log files it sets go to the given context's files
	 * folder.
	 */
	public ClientLogManager getClientLogManager(Context context) {
		return new ClientLogManager(this, context);
	}

	synchronized void setLogLevel(ClientLogLevel level) {
		logLevel = level;
		for (ClientLogger logger : loggers.values()) {
			logger.setLogLevel(level);
		}
	}

	synchronized List<ClientLogger> getLoggers() {
		return new ArrayList<ClientLogger>(loggers.values());
	}
}
