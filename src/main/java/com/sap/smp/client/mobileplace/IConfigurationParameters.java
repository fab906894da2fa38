package com.sap.smp.client.mobileplace;

/**
 * The answer of a configuration lookup: {@link IValidConfigurationParameters} or {@link IInvalidConfigurationParameters}.
 */
public interface IConfigurationParameters
{
}
