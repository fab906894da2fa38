package com.sap.smp.client.httpc.authflows.webstrategies;

/**
 * Picks the OAuth2 web strategy for an authorization endpoint, or null to leave it to the next resolver.
 */
public interface OAuth2WebStrategyResolver
{
	OAuth2WebStrategy resolve(String authorizationEndpointUrl);
}
