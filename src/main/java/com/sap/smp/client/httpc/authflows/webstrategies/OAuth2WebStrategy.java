package com.sap.smp.client.httpc.authflows.webstrategies;

import android.content.Context;

import com.sap.smp.client.httpc.authflows.oauth2.OAuth2AuthCodeGrantConfig;

/**
 * Carries out an OAuth2 authorization in a browser.
 */
public interface OAuth2WebStrategy
{
	/**
	 * Opens the authorization endpoint of the config and calls the callback once with the
	 * authorization code, or with null when no code was had.
	 */
	void startOAuth2Authorization(Context context, OAuth2AuthCodeGrantConfig config, OAuth2AuthorizationCompleteCallback callback);
}
