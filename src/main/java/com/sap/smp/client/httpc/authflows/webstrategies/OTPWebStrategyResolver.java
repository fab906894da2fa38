package com.sap.smp.client.httpc.authflows.webstrategies;

/**
 * Picks the OTP web strategy for a finish endpoint, or null to leave it to the next resolver.
 */
public interface OTPWebStrategyResolver
{
	OTPWebStrategy resolve(String finishEndpoint, String finishEndpointParam, String redirectToOriginalURLParam);
}
