package com.sap.maf.tools.logon.logonui.api;

import com.sap.maf.tools.logon.manager.LogonContext;

/**
 * The app's side of the logon: it hears how the logon ended and the results of the calls made
 * through {@link LogonUIFacade}.
 */
public interface LogonListener {

	public void onLogonFinished(String errorMessage, boolean isUserLoggedOn, LogonContext logonContext);

	public void onSecureStorePasswordChanged(boolean success, String errorMessage);

	public void onBackendPasswordChanged(boolean success);

	public void onUserDeleted();

	public void onApplicationSettingsUpdated();

	public void registrationInfo();

	public void objectFromSecureStoreForKey();

	public void onRefreshCertificate(boolean success, String errorMessage);
}
