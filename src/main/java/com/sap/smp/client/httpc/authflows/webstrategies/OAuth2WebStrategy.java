package com.sap.smp.client.httpc.authflows.webstrategies;

/**
 * Carries out an OAuth2 authorization in a browser.
 */
public interface OAuth2WebStrategy
{
}
