package com.sap.smp.client.mobileplace;

/**
 * A failed lookup: the server's error code, message, language and log token.
 */
public interface IInvalidConfigurationParameters extends IConfigurationParameters
{
	String getMessage();

	String getCode();

	String getLang();

	String getLogtoken();
}
