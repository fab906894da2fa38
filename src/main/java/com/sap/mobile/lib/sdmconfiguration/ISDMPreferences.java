package com.sap.mobile.lib.sdmconfiguration;

/**
 * Configuration preferences handed in by the application.
 */
@Deprecated
public interface ISDMPreferences
{
	Integer getIntPreference(String key) throws SDMPreferencesException;
	
	String getStringPreference(String key) throws SDMPreferencesException;
	
	Boolean getBooleanPreference(String key) throws SDMPreferencesException;
	
	/** The listener is told each later change of the preference <code>key</code>. */
	void registerPreferenceChangeListener(String key, ISDMPreferenceChangeListener listener);
}
