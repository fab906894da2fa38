package com.sap.smp.client.mobileplace;

/**
 * A SAML2 web authentication entry: the challenge header, and the finish endpoint with its redirect parameter.
 */
public class Saml2Config extends AuthConfig
{
	private static final long serialVersionUID = 1L;

	private String authHeaderName;
	private String finishEndpointUri;
	private String finishEndpointRedirectParam;

	public String getAuthHeaderName()
	{
		return authHeaderName;
	}

	public void setAuthHeaderName(String authHeaderName)
	{
		this.authHeaderName = authHeaderName;
	}

	public String getFinishEndpointUri()
	{
		return finishEndpointUri;
	}

	public void setFinishEndpointUri(String finishEndpointUri)
	{
		this.finishEndpointUri = finishEndpointUri;
	}

	public String getFinishEndpointRedirectParam()
	{
		return finishEndpointRedirectParam;
	}

	public void setFinishEndpointRedirectParam(String finishEndpointRedirectParam)
	{
		this.finishEndpointRedirectParam = finishEndpointRedirectParam;
	}

	/**
	 * @throws IllegalStateException when the challenge header or the finish endpoint is missing.
	 */
	public void checkParameters()
	{
		if (authHeaderName == null || finishEndpointUri == null)
			throw new IllegalStateException("SAML2 config needs the challenge header name and the finish endpoint URI");
	}

	@Override
	public <T> T accept(IConfigurationVisitor<T> visitor)
	{
		return visitor.visit(this);
	}
}
