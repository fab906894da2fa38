package com.sap.smp.client.mobileplace;

import java.io.Serializable;

/**
 * One authentication entry of a discovered configuration.
 */
public abstract class AuthConfig implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Calls the visitor's method for this config's type.
	 */
	public abstract <T> T accept(IConfigurationVisitor<T> visitor);
}
