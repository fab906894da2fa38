package com.sap.maf.tools.logon.manager;

/**
 * Receives the steps of a logon: from the screens (the context was filled, input was given,
 * cancel) and the questions and results of resolving it.
 */
public interface LogonContextListener {

	public void onLogonFinished(LogonContext logonContext);

	public void onLogonCanceled(LogonContext logonContext);

	public void onLogonContextUpdated(LogonContext logonContext);

	public void onLogonFailed(LogonContext logonContext, String errorCode, Throwable root);

	public boolean onIsPasswordInput();

	public boolean onIsCredentialsInput();

	public void onAfariaCredentialsInput();

	public boolean onIsDataAndCredentialsInput();

	public void onPasswordGiven();

	public void onPolicyViolation();

	public void onBackEndPasswordChanged(boolean result);

	public void onSSOPinExpired();

	public void onSecureStorePasswordChanged(boolean status, String errorCode);
}
