package com.sap.mobile.lib.sdmconfiguration;

/**
 * Told the new value when a preference it registered for changes.
 */
@Deprecated
public interface ISDMPreferenceChangeListener
{
	void onPreferenceChanged(String key, Object value);
}
