package com.sap.mobile.lib.sdmconfiguration;

/**
 * Thrown when a preference is missing or does not hold a value of the requested type.
 */
@Deprecated
public class SDMPreferencesException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	public SDMPreferencesException(String message)
	{
		super(message);
	}
}
