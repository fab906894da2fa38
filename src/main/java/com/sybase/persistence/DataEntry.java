package com.sybase.persistence;

/**
 * One entry of a data vault: its name, its value and its type (1 meta, 2 string, 3 binary).
 */
final class DataEntry {
	final String key;
	final byte[] value;
	final int type;

	DataEntry(String key, byte[] value, int type) {
		this.key = key;
		this.value = value;
		this.type = type;
	}
}
