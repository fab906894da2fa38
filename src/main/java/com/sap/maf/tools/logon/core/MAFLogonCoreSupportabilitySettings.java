package com.sap.maf.tools.logon.core;

import android.content.Context;

/**
 * Chooses whether the logon core logs through the supportability library (the default) or
 * through the platform log.
 */
public class MAFLogonCoreSupportabilitySettings {

	private static MAFLogonCoreSupportabilitySettings inst;

	private boolean useNewLibrary = true;

	private MAFLogonCoreSupportabilitySettings() {
	}

	public static synchronized MAFLogonCoreSupportabilitySettings getInstance() {
		if (inst == null) {
			inst = new MAFLogonCoreSupportabilitySettings();
		}
		return inst;
	}

	public boolean isUsingSupportability() {
		return useNewLibrary;
	}

	/**
	 * @throws IllegalArgumentException
	 *             when the context is null and the supportability library is chosen
	 */
	public void useSupportability(boolean useSupportability, Context context) {
		if (useSupportability && context == null) {
			throw new IllegalArgumentException("Context cannot be null in case new supportability library is used.");
		}
		useNewLibrary = useSupportability;
	}
}
