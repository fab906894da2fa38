package com.sap.maf.tools.logon.core.util;

/**
 * Tells whether the ClientHub library, through which apps share single sign-on credentials, is
 * part of this application.
 */
public class ClientHubAccessHelper {

	private static final String CLIENT_HUB_CLASS = "com.sap.mobile.lib.clientHubSLL.ClientHub";

	private static ClientHubAccessHelper instance;

	private final boolean library;

	private ClientHubAccessHelper() {
		boolean found;
		try {
			Class.forName(CLIENT_HUB_CLASS);
			found = true;
		} catch (ClassNotFoundException e) {
			found = false;
		}
		library = found;
	}

	public static synchronized ClientHubAccessHelper getInstance() {
		if (instance == null) {
			instance = new ClientHubAccessHelper();
		}
		return instance;
	}

	public boolean isLibrary() {
		return library;
	}
}
