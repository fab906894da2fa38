package com.sap.smp.client.httpc.authflows.webstrategies;

/**
 * Picks the SAML2 web strategy for a finish endpoint, or null to leave it to the next resolver.
 */
public interface SAML2WebStrategyResolver
{
	SAML2WebStrategy resolve(String finishEndpoint, String finishEndpointParam);
}
