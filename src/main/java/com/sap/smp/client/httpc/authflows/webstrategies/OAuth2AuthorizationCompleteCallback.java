package com.sap.smp.client.httpc.authflows.webstrategies;

/**
 * Hears the end of an OAuth2 authorization in a browser.
 */
public interface OAuth2AuthorizationCompleteCallback
{
	/**
	 * @param authorizationCode the code the authorization server redirected with, or null when the
	 * authorization was cancelled.
	 */
	void onComplete(String authorizationCode);
}
