package com.sap.smp.client.mobileplace;

import org.json.JSONObject;

/**
 * An authentication entry of a type without its own class; keeps its type name and its config as JSON text.
 */
public class GenericConfig extends AuthConfig
{
	private static final long serialVersionUID = 1L;

	private String authType;
	private String configJSON;

	public String getAuthType()
	{
		return authType;
	}

	public void setAuthType(String authType)
	{
		this.authType = authType;
	}

	public void setConfigJSON(JSONObject json)
	{
		this.configJSON = json == null ? null : json.toString();
	}

	@Override
	public <T> T accept(IConfigurationVisitor<T> visitor)
	{
		return visitor.visit(this);
	}
}
