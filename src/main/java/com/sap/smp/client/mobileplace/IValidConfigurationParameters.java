package com.sap.smp.client.mobileplace;

import java.io.Serializable;
import java.util.List;

/**
 * A found configuration: the server to register with and its authentication entries.
 */
public interface IValidConfigurationParameters extends IConfigurationParameters, Serializable
{
	String getHost();

	String getPort();

	String getProtocol();

	String getRelayPath();

	String getFarmId();

	List<AuthConfig> getAuthConfigs();
}
