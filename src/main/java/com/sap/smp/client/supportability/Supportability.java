package com.sap.smp.client.supportability;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;

/**
 * Entry point of the supportability features: hands out one {@link ClientLogger} per logger id.
 */
public class Supportability {

	private static final Supportability INSTANCE = new Supportability();

	private final Map<String, ClientLogger> loggers = new HashMap<String, ClientLogger>();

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
			loggers.put(id, logger);
		}
		return logger;
	}
}
