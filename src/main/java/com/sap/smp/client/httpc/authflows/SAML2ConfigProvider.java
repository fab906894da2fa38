package com.sap.smp.client.httpc.authflows;

/**
 * Describes a SAML2 web authentication: the response header that signals the challenge, and the
 * finish endpoint that the browser is sent to.
 */
public interface SAML2ConfigProvider
{
	/**
	 * @return the name of the response header that marks a SAML2 challenge.
	 */
	String getAuthChallengeHeaderName();

	/**
	 * @return the absolute URL of the finish endpoint.
	 */
	String getFinishEndpointURL();

	/**
	 * @return the name of the finish endpoint's redirect parameter.
	 */
	String getFinishEndpointParameterName();
}
