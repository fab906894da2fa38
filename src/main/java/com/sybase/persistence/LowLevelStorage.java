package com.sybase.persistence;

import java.nio.ByteBuffer;
import java.util.Iterator;

/**
 * The storage under a data vault: rows of name, value and type (1 meta, 2 string, 3 binary) for one vault ID.
 */
abstract class LowLevelStorage {

	/** The types of the entries that a user of the vault sets: strings and binary values. */
	static final int[] DV_ALL_DATA_TYPES = { 2, 3 };

	/**
	 * Stores a value under a name and a type. A <code>null</code> value deletes the entry.
	 */
	abstract void saveEntry(String name, byte[] value, int type);

	/**
	 * Returns the value stored under a name and a type, or <code>null</code>.
	 */
	abstract byte[] loadEntry(String name, int type);

	/**
	 * Removes every entry of this vault.
	 */
	abstract void delete();

	/**
	 * Returns the data entries (types other than 1) as stored.
	 */
	protected abstract Iterator<DataEntry> rawEntries(boolean keysOnly, boolean fetchEagerly);

	static long entryValueToLong(byte[] value) {
		return ByteBuffer.wrap(value).getLong();
	}

	static byte[] longToEntryValue(long value) {
		return ByteBuffer.allocate(8).putLong(value).array();
	}

	static boolean entryValueToBoolean(byte[] value) {
		return value.length > 0 && value[0] != 0;
	}

	static byte[] booleanToEntryValue(boolean value) {
		return new byte[] { (byte) (value ? 1 : 0) };
	}
}
