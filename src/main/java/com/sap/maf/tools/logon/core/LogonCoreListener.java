package com.sap.maf.tools.logon.core;

import com.sybase.persistence.DataVault;

/**
 * Receives the results of the logon core's server calls.
 */
public interface LogonCoreListener {

	/**
	 * The registration ended. On success the policy holds the passcode rules of the server's
	 * settings; on failure the error code is the server's HTTP status or a code of
	 * {@link LogonCore}, and the policy is null.
	 */
	void registrationFinished(boolean result, String message, int errorCode, DataVault.DVPasswordPolicy policy);

	void deregistrationFinished(boolean result);

	void backendPasswordChanged(boolean success);

	void applicationSettingsUpdated();

	void traceUploaded();
}
