package com.sybase.persistence;

import android.database.Cursor;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.crypto.SecretKey;

/**
 * A vault of the earlier format. Its config entries are stored unencrypted: the salt, a check value that only the
 * right key decrypts to the vault ID, the retry limit and count and the last unlock time. Its data entries keep their
 * names in plain text and their values encrypted with one key derived from the password and the salt (the caller's
 * salt where one is given).
 */
abstract class DataVaultLegacy implements ILegacyDataVault {

	private static final String NAME_SALT = "Salt";
	private static final String NAME_CHECK = "Check";
	private static final String NAME_RETRY_LIMIT = "RetryLimit";
	private static final String NAME_RETRY_COUNT = "RetryCount";
	private static final String NAME_LAST_UNLOCK_TIME = "LastUnlockTime";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final String id;
	private final LegacyLowLevelStorage storage;
	private final EncryptionKeyDerivation derivation = new EncryptionKeyDerivation("PBKDF2WithHmacSHA1", 10000, 256, "AES");
	private final EncryptionHelper encryptionHelper = new EncryptionHelper("AES/CBC/PKCS5Padding");
	/** The key of the data entries; set by a successful unlock. */
	private SecretKey key;

	DataVaultLegacy(String id, LegacyLowLevelStorage storage) {
		this.id = id;
		this.storage = storage;
	}

	@Override
	public boolean isLegacyVaultPresent() {
		return storage.exists();
	}

	@Override
	public void delete() {
		key = null;
		storage.delete();
	}

	@Override
	public boolean canBeOpenedWithDefaultPassword() {
		return opens(deriveKey(null, null));
	}

	@Override
	public int getRetryLimit() {
		final Long limit = loadLong(NAME_RETRY_LIMIT);
		return limit != null ? limit.intValue() : 0;
	}

	@Override
	public boolean unlock(char[] password, char[] salt) {
		if (!isLegacyVaultPresent()) return false;
		final SecretKey candidate = deriveKey(password, salt);
		if (opens(candidate)) {
			key = candidate;
			return true;
		}
		final Long count = loadLong(NAME_RETRY_COUNT);
		final long retryCount = (count != null ? count : 0) + 1;
		storage.saveConfigEntry(NAME_RETRY_COUNT, LowLevelStorage.longToEntryValue(retryCount));
		final int retryLimit = getRetryLimit();
		if (retryLimit > 0 && retryCount > retryLimit) delete();
		return false;
	}

	@Override
	public Iterator<DataEntry> retrieveAllDataEntries() {
		if (key == null) return null;
		final List<DataEntry> entries = new ArrayList<DataEntry>();
		final Cursor cursor = storage.allDataEntries();
		try {
			while (cursor.moveToNext()) {
				entries.add(new DataEntry(cursor.getString(0), encryptionHelper.decryptWithInternalIv(key, cursor.getBlob(1)), cursor.getInt(2)));
			}
		} finally {
			cursor.close();
		}
		return entries.iterator();
	}

	@Override
	public Long getRetryCount() {
		return loadLong(NAME_RETRY_COUNT);
	}

	@Override
	public Long getLastUnlockTime() {
		return loadLong(NAME_LAST_UNLOCK_TIME);
	}

	@Override
	public DataVault.DVPasswordPolicy getPasswordPolicy() {
		final DataVault.DVPasswordPolicy policy = new DataVault.DVPasswordPolicy();
		policy.setRetryLimit(getRetryLimit());
		return policy;
	}

	private SecretKey deriveKey(char[] password, char[] salt) {
		byte[] saltBytes = salt != null ? new String(salt).getBytes(UTF8) : storage.loadConfigEntry(NAME_SALT);
		if (saltBytes == null || saltBytes.length == 0) saltBytes = id.getBytes(UTF8);
		return derivation.derive(password, saltBytes);
	}

	private boolean opens(SecretKey candidate) {
		final byte[] check = storage.loadConfigEntry(NAME_CHECK);
		if (check == null) return false;
		try {
			return Arrays.equals(id.getBytes(UTF8), encryptionHelper.decryptWithInternalIv(candidate, check));
		} catch (DataVaultException e) {
			return false;
		}
	}

	private Long loadLong(String name) {
		final byte[] value = storage.loadConfigEntry(name);
		return value != null ? LowLevelStorage.entryValueToLong(value) : null;
	}
}
