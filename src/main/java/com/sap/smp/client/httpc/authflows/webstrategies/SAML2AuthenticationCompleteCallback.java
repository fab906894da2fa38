package com.sap.smp.client.httpc.authflows.webstrategies;

/**
 * Hears the end of a SAML2 web authentication.
 */
public interface SAML2AuthenticationCompleteCallback
{
	/**
	 * @param success true when the browser reached the finish endpoint, false when the user left.
	 */
	void onComplete(boolean success);
}
