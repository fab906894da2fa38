package com.sap.mobile.lib.clientHubSLL;

/**
 * Stand-in for the ClientHub library, which shares single sign-on credentials and the SSO
 * passcode between apps through a separate hub app. The hub app can't be had here, so the hub is
 * never available: no credentials, no passcode is valid.
 */
public class ClientHub {

	private static final ClientHub INSTANCE = new ClientHub();

	private ClientHub() {
	}

	public static ClientHub getInstance() {
		return INSTANCE;
	}

	public boolean isAvailable() {
		return false;
	}

	public Object getCredentials() throws ClientHubException {
		throw new ClientHubException(ClientHubException.CLIENTHUB_NOT_INSTALLED, "ClientHub is not installed");
	}

	public boolean validateSSOPasscode(String passcode) {
		return false;
	}
}
