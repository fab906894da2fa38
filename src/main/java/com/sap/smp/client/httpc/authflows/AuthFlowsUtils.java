package com.sap.smp.client.httpc.authflows;

import android.net.Uri;

/**
 * Helpers of the authentication flows.
 */
public final class AuthFlowsUtils
{
	/**
	 * Drops a port that is the scheme's default (80 for http, 443 for https), so that URLs with and
	 * without it compare equal.
	 * @param url a URL, or null.
	 * @return the URL without its default port; null for null.
	 */
	public static String makePortInvariantUrl(String url)
	{
		if (url == null)
			return null;
		Uri uri = Uri.parse(url);
		int port = uri.getPort();
		String scheme = uri.getScheme();
		if ((port == 80 && "http".equalsIgnoreCase(scheme)) || (port == 443 && "https".equalsIgnoreCase(scheme)))
			return uri.buildUpon().encodedAuthority(uri.getEncodedAuthority().substring(0, uri.getEncodedAuthority().lastIndexOf(':'))).build().toString();
		return url;
	}

	private AuthFlowsUtils()
	{
	}
}
