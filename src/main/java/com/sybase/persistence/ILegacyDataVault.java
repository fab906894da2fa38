package com.sybase.persistence;

import java.util.Iterator;

/**
 * A vault of the earlier format, which a {@link DataVault} migrates on its first unlock.
 */
interface ILegacyDataVault {

	boolean isLegacyVaultPresent();

	void delete();

	boolean canBeOpenedWithDefaultPassword();

	int getRetryLimit();

	/**
	 * Checks the password; a failed check counts as a retry, and the vault is deleted when the retry limit is passed.
	 *
	 * @return <code>true</code> if the password opens the vault.
	 */
	boolean unlock(char[] password, char[] salt);

	/**
	 * Returns the decrypted data entries; only after a successful unlock.
	 */
	Iterator<DataEntry> retrieveAllDataEntries();

	/** Returns the number of failed unlocks, or <code>null</code> if none is recorded. */
	Long getRetryCount();

	/** Returns the time of the last unlock, or <code>null</code> if none is recorded. */
	Long getLastUnlockTime();

	DataVault.DVPasswordPolicy getPasswordPolicy();
}
