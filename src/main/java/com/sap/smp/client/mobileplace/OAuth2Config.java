/*
 * Holds the OAuth2 settings of a discovered configuration, filled one field at a time through its
 * setters; checkParameters is how a caller learns whether the required fields arrived, and accept
 * routes it to the visitor's OAuth2 overload.
 */
package com.sap.smp.client.mobileplace;

import java.util.ArrayList;
import java.util.List;

/**
 * An OAuth2 authentication entry: endpoints, client id, grant type and scopes.
 */
public class OAuth2Config extends AuthConfig
{
	private static final long serialVersionUID = 1L;

	private String authorizationEndpoint;
	private String clientID;
	private String grantType;
	private ArrayList<String> scopes;
	private String tokenEndpoint;

	public void setAuthorizationEndpont(String authorizationEndpoint)
	{
		this.authorizationEndpoint = authorizationEndpoint;
	}

	public void setClientID(String clientID)
	{
		this.clientID = clientID;
	}

	public void setGrantType(String grantType)
	{
		this.grantType = grantType;
	}

	public void setScopes(List<String> scopes)
	{
		// Copies the list, so later changes to the caller's list do not show here; a null list
		// throws NullPointerException.
		this.scopes = new ArrayList<String>(scopes);
	}

	public void setTokenEndpoint(String tokenEndpoint)
	{
		this.tokenEndpoint = tokenEndpoint;
	}

	/**
	 * @throws IllegalStateException when an endpoint or the client id is missing.
	 */
	public void checkParameters()
	{
		// Grant type and scopes are not checked, so either may still be null after this passes.
		if (authorizationEndpoint == null || tokenEndpoint == null || clientID == null)
			throw new IllegalStateException("OAuth2 config needs the authorization and token endpoints and the client ID");
	}

	@Override
	public <T> T accept(IConfigurationVisitor<T> visitor)
	{
		return visitor.visit(this);
	}
}
