package com.sap.smp.client.httpc.authflows.webstrategies;

/**
 * The OAuth2 strategy used when no registered resolver answers.
 */
public enum DefaultOAuth2WebStrategy implements OAuth2WebStrategy
{
	inst
}
