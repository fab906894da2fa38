package com.sap.mobile.lib.request;

/**
 * Connection settings shared by every request in the process.
 */
@Deprecated
public class ConnectivityParameters {

	/**
	 * When true, requests take part in the X-CSRF token handshake (see BaseRequest.getHeaders).
	 */
	public static boolean isXcsrfEnabled = false;
}
