package com.sybase.persistence;

import javax.crypto.SecretKey;

/**
 * The pair of keys that protect the entries of a data vault: one for their names and one for their values.
 */
final class DataEntryEncryptionKeys {
	final SecretKey keyOfEntryKeys;
	final SecretKey keyOfEntryValues;

	DataEntryEncryptionKeys(SecretKey keyOfEntryKeys, SecretKey keyOfEntryValues) {
		this.keyOfEntryKeys = keyOfEntryKeys;
		this.keyOfEntryValues = keyOfEntryValues;
	}
}
