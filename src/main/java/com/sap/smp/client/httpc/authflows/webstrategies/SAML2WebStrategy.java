package com.sap.smp.client.httpc.authflows.webstrategies;

import android.content.Context;

/**
 * Carries out a SAML2 web authentication: shows the finish endpoint to the user and reports when the
 * browser has reached it.
 */
public interface SAML2WebStrategy
{
	void startSAML2Authentication(Context context, String finishEndpointUrl, SAML2AuthenticationCompleteCallback callback);
}
