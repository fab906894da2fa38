package com.sybase.persistence;

import android.database.Cursor;

/**
 * The storage under a vault of the earlier format, bound to one vault ID.
 */
interface LegacyLowLevelStorage {

	boolean exists();

	void saveConfigEntry(String configName, byte[] serializedData);

	byte[] loadConfigEntry(String configName);

	/**
	 * Returns a cursor over the columns item_key, item_value and is_config of the data entries; the caller closes it.
	 */
	Cursor allDataEntries();

	void delete();
}
