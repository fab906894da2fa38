package com.sybase.persistence;

import android.content.Context;
import android.util.Log;

import com.sap.smp.client.version.datavaultlib.ComponentVersion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * A persistent, secure collection of name-value pairs. Values can either be of the type <code>byte[]</code> or
 * <code>String</code>.
 * 
 * <p>
 * A DataVault can be in one of two states: locked or unlocked. To retrieve or modify the name-value pairs, it must be unlocked first.
 * DataVaults are unlocked with a password.
 * 
 * <p>
 * If a legacy variant of a vault is present, it is migrated to the current format as soon as the vault is unlocked.
 * The method {@link #isDefaultPasswordUsed()} can be used to test whether a vault can be opened with an 'empty password'.
 * In that case a real password can be set with a method like {@link #modifyPassword(char[])} or
 * {@link #modifyPassword(char[], char[])}.
 */
@SuppressWarnings("deprecation")
public abstract class DataVault {
	static {
		// This runs once when the class is loaded and logs the component version details.
		Log.i(DataVault.LOG_TAG, ComponentVersion.getAllInfo());
	}

	/* ---------------------------------------------------------------------------------------------------- *
	 * Static constants
	 * ---------------------------------------------------------------------------------------------------- */

	protected final static String LOG_TAG = "DataVault";

	/**
	 * An internal constant that defines the internal logic version of the persistence layer.
	 */
	final static int VERSION_NUMBER = 2;

	/* ---------------------------------------------------------------------------------------------------- *
	 * Constants used for logging, exception messages, encryption, retries, ...
	 * ---------------------------------------------------------------------------------------------------- */

	private final static String ERR_MSG_FIRST_POLICY_ACCESS_NEEDS_UNLOCK = "The password policy has been saved with an earlier version of this library. It must be unlocked first before the policy can be returned or modified.";
	private static final String ERR_MSG_VAULT_IS_LOCKED = "Vault is locked";
	protected static final String ERR_MSG_VAULT_EXISTS = "Vault already exists";
	protected static final String ERR_MSG_VAULT_DELETED = "Vault deleted";
	private static final String ERR_MSG_VAULT_DOES_NOT_EXIST = "Vault does not exist";
	protected final static String ERR_MSG_INVALID_PARAMETER = "Invalid parameter";
	private static final String ERR_MSG_INVALID_CREDENTIALS = "Invalid Credentials";

	private static final String ERR_MSG_UNENCRYPTED_STREAM_IS_NULL = "Unencrypted stream is null.";
	private static final String ERR_MSG_ENCRYPTED_STREAM_IS_NULL = "Encrypted stream is null.";
	private static final String ERR_MSG_ERROR_DURING_STREAM_ENCRYPTION = "Error during stream encryption";
	private static final String ERR_MSG_ERROR_DURING_STREAM_DECRYPTION = "Error during stream decryption";
	private static final String ERR_MSG_ENCRYPT_DECRYPT_LISTENER_IS_NOT_SPECIFIED = "Encrypt-decrypt listener is not specified.";
	private static final String ERR_MSG_BAD_NAME_ARGUMENT = "Name argument may not be empty or null";
	private static final String ERR_MSG_BAD_VALUE = "Numeric argument may not be negative";

	private static final String PASSWORD_FOR_RETRY_PARAMS = "{DDB45DB3-2637-4dd1-9031-00113148FE44}";

	private static final String DBKEY_EXTERNALKEY = "EXTERNALKEY";

	/**
	 * This is the largest plaintext slice read per chunk: 32,768 bytes.
	 */
	private static final int EXT_MAX_CHUNK_SIZE = 32 * 1024;

	/**
	 * This is the largest encrypted chunk: a full plaintext slice grows by the 16-byte IV and up to one 16-byte
	 * padding block.
	 */
	private static final int EXT_MAX_ENCRYPTED_CHUNK_SIZE = EXT_MAX_CHUNK_SIZE + 32;

	/* ---------------------------------------------------------------------------------------------------- *
	 * Lifecycle
	 * ---------------------------------------------------------------------------------------------------- */

	public static void init(final Context applicationContext) {
		SharedDataVault.init(applicationContext);
	}

	/**
	 * Creates a new data vault with the specified ID and password. If there is already a data vault with the specified
	 * ID, this method will throw a runtime exception.
	 * 
	 * @param dataVaultId
	 *            A unique ID for the data vault that may be used during retrieval operations.
	 * @param password
	 *            The password to be used to unlock the data vault. Null or an empty password is allowed.
	 * @return Returns a reference to the unlocked data vault.
	 * @throws DataVaultException
	 *             Thrown when a data vault with the specified ID already exists.
	 */
	public static DataVault createVault(final String dataVaultId, final char[] password) {
		return SharedDataVault.createVault(dataVaultId, password);
	}

	/**
	 * @deprecated The salt parameter is ignored, so the overloaded variant {@link #createVault(String, char[])} should be used instead.
	 */
	@Deprecated
	public static DataVault createVault(final String dataVaultId, final String password, final String salt) {
		return createVault(dataVaultId, password.toCharArray());
	}

	/**
	 * Retrieves an existing data vault. Operations like <code>{@link #getDataNames()}</code> or
	 * <code>{@link #setString(String, String)}</code> can be used only after unlocking the vault.
	 * 
	 * @param dataVaultId
	 *            The ID of the required data vault.
	 * @return Returns a reference to the data vault.
	 */
	public static DataVault getVault(final String dataVaultId) {
		return SharedDataVault.getVault(dataVaultId);
	}

	/**
	 * Deletes the data vault with the specified ID.
	 * 
	 * @param dataVaultId
	 *            The ID of the data vault that should be deleted.
	 */
	public static void deleteVault(final String dataVaultId) {
		SharedDataVault.deleteVault(dataVaultId);
	}

	/**
	 * Returns whether a data vault with the passed ID exists.
	 *
	 * @param dataVaultId The unique ID of the data vault in question
	 * @return <code>true</code> if the data vault exists, otherwise <code>false</code>.
	 */
	public static boolean vaultExists(final String dataVaultId) {
		return SharedDataVault.vaultExists(dataVaultId);
	}

	/* ---------------------------------------------------------------------------------------------------- *
	 * Fields
	 * ---------------------------------------------------------------------------------------------------- */

	/** A unique ID of this data vault. */
	protected final String id;
	/** An interface to access the persistent storage. */
	private final LowLevelStorage lowLevelStorage;

	/** Stored all meta-information, i.e. such values that are needed to control the functionality of a data vault. */
	private final MetaInformation metaInformation;
	/**
	 * All unlocking functionality is moved out of this class into a dedicated helper class.
	 **/
	private final Gatekeeper gatekeeper;
	/** The preferred key derivation. */
	private final EncryptionKeyDerivation preferredDerivation;

	/** When established, this field is used to access the legacy data vault. **/
	private ILegacyDataVault legacy;

	/**
	 * Caches whether this vault can be opened with the default password ("null" or "").
	 *
	 * @see #isDefaultPasswordUsed
	 */
	private Boolean canBeOpenedWithDefaultPassword;
	/**
	 * It is volatile because stream worker threads read it without holding the lock.
	 */
	private volatile SecretKey externalKey;
	protected final ReadWriteLock lock = new ReentrantReadWriteLock();

	/* ---------------------------------------------------------------------------------------------------- *
	 * Constructors
	 * ---------------------------------------------------------------------------------------------------- */

	protected DataVault(final String dataVaultId, final boolean mustExist, final char[] password, final ILegacyDataVault legacy, final String algorithmTransformations, final LowLevelStorage lowLevelStorage, final EncryptionKeyDerivation preferredDerivation,
			final EncryptionKeyDerivation... otherDerivations) {

		// The legacy field is kept only when a legacy vault actually exists, so later checks for
		// legacy != null mean "not yet migrated".
		if (legacy != null && legacy.isLegacyVaultPresent()) this.legacy = legacy;
		final boolean legacyDataVaultExists = this.legacy != null;
		this.metaInformation = new MetaInformation(algorithmTransformations, lowLevelStorage);
		final boolean dataVaultExists = metaInformation.checkProperExistence();

		// Either variant counts as existing. Expecting a vault that is missing throws code 3, and
		// creating one that exists throws code 1.
		if ((dataVaultExists || legacyDataVaultExists) != mustExist) {
			if (mustExist) throw new DataVaultException(ERR_MSG_VAULT_DOES_NOT_EXIST, 3);

			throw new DataVaultException(ERR_MSG_VAULT_EXISTS, 1);
		}
		id = dataVaultId;
		this.preferredDerivation = preferredDerivation;
		gatekeeper = new Gatekeeper(dataVaultId, getLifecycleManager(), this.metaInformation, preferredDerivation, otherDerivations);

		this.lowLevelStorage = lowLevelStorage;
		// When both formats exist, the current one wins and the legacy copy is destroyed.
		if (dataVaultExists) {
			if (legacyDataVaultExists) {
				Log.w(LOG_TAG, "Both a legacy and a latest variant exists of the same data vault. Destroying the legacy data vault. Identifier: " + dataVaultId);
				legacy.delete();
				this.legacy = null;
			}
			setupMetaInformation();
		} else {
			// A vault present only in legacy format is left alone here; it is migrated on the
			// first unlock.
			if (!legacyDataVaultExists) {
				// it is a freshly created vault
				setupMetaInformation();
				// A new vault is unlocked directly with the creation password, and its
				// meta-information is stamped with the new keys using the same timestamp.
				gatekeeper.unlockDirectly(password);
				final long now = System.currentTimeMillis();
				final DataEntryEncryptionKeys keys = gatekeeper.getKeys();
				metaInformation.setLastPasswordResetTime(keys, now);
				metaInformation.setLastUnlockTime(keys, now);
				metaInformation.setVersionNumber(keys, VERSION_NUMBER);
				metaInformation.setPolicy(keys, null);
			}
		}

		// The caller's password array is zeroed, so its contents cannot be reused after
		// construction.
		if (password != null)
			Arrays.fill(password, '\0');
	}

	/* ---------------------------------------------------------------------------------------------------- *
	 * API for locking and unlocking DataVaults
	 * ---------------------------------------------------------------------------------------------------- */

	/**
	 * Unlocks this data vault using the passed password. Throws an exception in case of a password mismatch.
	 * 
	 * @param password
	 *            The password to be used to unlock this data vault.  Use <code>null</code> itself or a zero-length array to denote an 'empty'
	 *            password.
	 * @see #lock()
	 * @see #isDefaultPasswordUsed() 
	 */
	public final void unlock(final char[] password) {
		doUnlock(password, null, true);
	}

	/**
	 * Unlocks this data vault using the passed password. Throws an exception in case of a password mismatch.
	 * 
	 * @param password
	 *            The password to be used to unlock this data vault. Given null is
	 *            possible.
	 * @param salt
	 *            The salt to be used for the unlock.
	 * @deprecated This is a deprecated method. Use the overloaded variant {@link #unlock(char[])}.
	 */
	@Deprecated
	public final void unlock(final String password, final String salt) {
		// The salt is only passed to the legacy unlock during migration; the current format
		// ignores it.
		doUnlock(null != password ? password.toCharArray() : null, null != salt ? salt.toCharArray() : null, true);
	}

	/**
	 * Locks this data vault. This means that the password-derived keys are deleted from memory. These keys have to be
	 * derived again by means of a subsequent unlock operation.
	 *
	 */
	public final void lock() {
		final Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			checkIfExists();
			gatekeeper.lock();
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Returns, whether this data vault is currently in the locked state.  This method implicitly checks the timeout of the data vault.
	 * 
	 * @see #lock()
	 *
	 * @return <code>true</code> if this data vault is currently locked, otherwise <code>false</code>.
	 */
	public final boolean isLocked() {
		boolean locked = true;
		Lock lock = this.lock.readLock();
		lock.lock();
		try {
			// A vault still in legacy format always reports locked, because it only becomes usable
			// after unlock() has migrated it.
			if (legacy != null) return locked;
			checkIfExists();
			if (gatekeeper.getKeys() == null) return locked;
			// A ReentrantReadWriteLock cannot upgrade a read lock to a write lock, so the read
			// lock is released first. The write lock is needed because checkLockTimeout may lock
			// the vault. State can change in the gap, which is why existence and keys are checked
			// again. The variable is reassigned, so the finally block releases whichever lock is
			// held at that point.
			lock.unlock();
			lock = this.lock.writeLock();
			lock.lock();
			checkIfExists();
			if (gatekeeper.getKeys() == null) return locked;
			gatekeeper.checkLockTimeout();
			if (gatekeeper.getKeys() != null) locked = false;
		} finally {
			lock.unlock();
		}
		return locked;
	}

	/**
	 * Resets the timeout of this data vault.
	 */
	public final void resetLockTimeout() {
		final Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {

			checkIfExists();
			checkIfUnlocked();
			doResetLockTimeout();
		} finally {
			writeLock.unlock();
		}

	}

	/* ---------------------------------------------------------------------------------------------------- *
	 * API for changing passwords
	 * ---------------------------------------------------------------------------------------------------- */

	/**
	 * Changes the password for this data vault to the newPassword parameter value. This vault must be unlocked
	 * to use this method.
	 * 
	 * @param newPassword
	 *            The new password that is used for protection of this vault.
	 */
	public final void modifyPassword(final char[] newPassword) {
		final Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			checkIfExists();
			checkIfUnlocked();
			doModifyPassword(newPassword);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Changes the password for this data vault to the password parameter value. This vault must be unlocked
	 * to use this method.
	 * 
	 * @param password
	 *            The new password that is used for protection of this vault.
	 * @param salt
	 *            unused
	 * @deprecated Use {@link #modifyPassword(char[])} instead.
	 */
	@Deprecated
	public final void changePassword(final String password, final String salt) {
		modifyPassword(null != password? password.toCharArray() : null);
	}

	/**
	 * Changes the password for this data vault to the newPassword parameter value if the password verification using the current password
	 * passed as parameter was successful.  This can be used as an alternative to first {@link #unlock unlocking} the vault and using the
	 * {@link #modifyPassword(char[]) modify password} method.
	 * 
	 * @param currentPassword The current password of the data vault.  If wrong an exception will be issued.
	 * @param newPassword The possibly new password for the data vault.
	 */
	public final void modifyPassword(final char[] currentPassword, final char[] newPassword) {
		doUnlockAndModifyPassword(currentPassword, null, newPassword);
	}

	/**
	 * Changes the password for this data vault to the newPassword parameter value if the current password matches the currentPassword
	 * passed as parameters. This can be used as an alternative to first unlocking the vault and use the modifyPassword() method.
	 * 
	 * @param currentPassword The current password of the data vault.  If wrong an exception will be issued.
	 * @param newPassword The possibly new password for the data vault.
	 * @deprecated Use {@link #modifyPassword(char[], char[])} instead.
	 */
	@Deprecated
	public final void changePassword(final String currentPassword, final String currentSalt, final String newPassword, final String newSalt) {
		// currentSalt only reaches the legacy unlock, and newSalt is ignored.
		doUnlockAndModifyPassword(currentPassword != null ? currentPassword.toCharArray() : null, currentSalt != null ? currentSalt.toCharArray() : null, newPassword != null ? newPassword.toCharArray() : null);
	}

	/* ---------------------------------------------------------------------------------------------------- *
	 * API for retrieving and setting password policies
	 * ---------------------------------------------------------------------------------------------------- */

	/**
	 * Returns the password policy that is currently used. The returned object is not cached, so changes on the returned instance will
	 * not be applied unless it explicitly is set with another call on the {@link #setPasswordPolicy(DVPasswordPolicy)} method.
	 * 
	 * @return The currently applied password policy.
	 */
	public final DVPasswordPolicy getPasswordPolicy() {
		final Lock readLock = lock.readLock();
		readLock.lock();
		try {
			final DVPasswordPolicy policy;
			checkIfExists();
			// Without keys (vault locked), a null policy means it can only be read decrypted. That
			// happens when it was saved by an earlier version, and the caller must unlock first
			// (code 8).
			policy = metaInformation.getPolicy(gatekeeper.getKeys());
			if (policy == null) throw new DataVaultException(ERR_MSG_FIRST_POLICY_ACCESS_NEEDS_UNLOCK, 8);
			return policy;
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Sets the password policy to be used by this data vault.
	 * 
	 * @param passwordPolicy
	 *            The password policy to be applied.
	 */
	public final void setPasswordPolicy(final DVPasswordPolicy passwordPolicy) {
		// Validation runs before locking and only rejects negative numbers. A null policy is
		// stored as null, as for a freshly created vault.
		if (passwordPolicy != null) {
			passwordPolicy.validate();
		}
		final Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			checkIfExists();
			final DataEntryEncryptionKeys keys = gatekeeper.getKeys();
			// While locked, the policy can only be replaced when it is already stored unencrypted.
			if (!metaInformation.isPolicyStoredUnencrypted() && keys == null) throw new DataVaultException(ERR_MSG_FIRST_POLICY_ACCESS_NEEDS_UNLOCK, 8);
			metaInformation.setPolicy(keys, passwordPolicy);
		} finally {
			writeLock.unlock();
		}
	}
	/* ---------------------------------------------------------------------------------------------------- *
	 * API for various Data Vault properties
	 * ---------------------------------------------------------------------------------------------------- */

	/**
	 * Checks whether the default password can be used on this data vault.
	 *
	 * @return A boolean indicating whether this data vault can be opened with the default password.
	 */
	public final boolean isDefaultPasswordUsed() {
		{
			final Lock readLock = lock.readLock();
			readLock.lock();
			try {
				// This is the fast path under the read lock once the answer is cached.
				if (canBeOpenedWithDefaultPassword != null) return canBeOpenedWithDefaultPassword;
			} finally {
				readLock.unlock();
			}
		}
		final Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			// This is checked again under the write lock, because another thread may have filled
			// the cache after the read lock was released.
			if (canBeOpenedWithDefaultPassword != null) return canBeOpenedWithDefaultPassword;

			// A legacy vault answers directly and skips checkIfExists, since no current-format
			// storage exists yet.
			if (legacy != null) canBeOpenedWithDefaultPassword = legacy.canBeOpenedWithDefaultPassword();
			else {
				checkIfExists();
				canBeOpenedWithDefaultPassword = gatekeeper.canBeOpenedWithDefaultPassword();
			}
			return canBeOpenedWithDefaultPassword;
		} finally {
			writeLock.unlock();
		}
	}

	/* ---------------------------------------------------------------------------------------------------- *
	 * API for modifying and retrieving key-value pairs
	 * ---------------------------------------------------------------------------------------------------- */

	/**
	 * Tries to retrieve an entry from the data vault using the specified name.
	 * 
	 * The data vault must be unlocked to use this method.
	 *
	 * @param name
	 *            The unique name for this entry that was used to store it in the first place.
	 * @return The <code>byte[]</code> data that was stored under this name or <code>null</code> if there was none.
	 */
	public final byte[] getValue(final String name) {
		if (name == null) throw new DataVaultException(ERR_MSG_BAD_NAME_ARGUMENT, 4);

		// 3 denotes binary entries
		return doGetValue(name, 3);
	}

	/**
	 * Tries to retrieve an entry from the data vault using the specified name.
	 * 
	 * The data vault must be unlocked to use this method.
	 *
	 * @param name
	 *            The unique name for this entry that was used to store it in the first place.
	 * @return The <code>String</code> data that was stored under this name or <code>null</code> if there was none.
	 */
	public final String getString(final String name) {
		if (name == null) throw new DataVaultException(ERR_MSG_BAD_NAME_ARGUMENT, 4);

		// 2 denotes string entries
		final byte[] bytes = doGetValue(name, 2);
		// UTF-8 is used on both sides, matching setString, so strings round-trip exactly.
		return bytes != null ? new String(bytes, Charset.forName("UTF-8")) : null;
	}

	/**
	 * Sets the value for specific key. If an entry already exists under the same name, the value will be overwritten.
	 * 
	 * The data vault must be unlocked to use this method.
	 *
	 * @param name
	 *            The unique name under which the entry can later be retrieved from data vault.
	 * @param value
	 *            The <code>byte[]</code> data to be stored.
	 */
	public final void setValue(final String name, final byte[] value) {
		if (name == null) throw new DataVaultException(ERR_MSG_BAD_NAME_ARGUMENT, 4);

		doSetValue(name, value, 3);
	}

	/**
	 * Sets the value for specific key. If an entry already exists under the same name, the value will be overwritten.
	 * 
	 * The data vault must be unlocked to use this method.
	 *
	 * @param name
	 *            The unique name under which the entry can later be retrieved from data vault.
	 * @param value
	 *            The <code>String</code> data to be stored.
	 */
	public final void setString(final String name, final String value) {
		if (name == null) throw new DataVaultException(ERR_MSG_BAD_NAME_ARGUMENT, 4);

		doSetValue(name, null != value ? value.getBytes(Charset.forName("UTF-8")) : null, 2);
	}

	/**
	 * Removes a specific entry from data vault. The valid {@link #unlock(String,String) unlock} operation with correct
	 * password needs to be performed before this method can be used.
	 *
	 * @param name The unique name for an entry that is to be deleted.
	 */
	public final void deleteValue(final String name) {
		if (name == null) throw new DataVaultException(ERR_MSG_BAD_NAME_ARGUMENT, 4);
		// Because doSetValue stores null for every other type as well, deleting with type 3
		// removes the name under all types.
		setValue(name, null);
	}

	/**
	 * Retrieves an array of {@link DVDataName} which represents all available names together with their data types in the data vault. This method may not be called on a locked data vault.
	 * 
	 * @return An array of {@link DVDataName} objects.
	 * @see #getValue(String)
	 * @see #getString(String)
	 */
	public final DVDataName[] getDataNames() {
		final List<DVDataName> results = new ArrayList<DVDataName>();
		final Lock readLock = lock.readLock();
		readLock.lock();
		try {
			checkIfExists();
			checkIfUnlocked();
			// Names and types are copied under the read lock, so the returned array is a snapshot
			// that later writes do not change.
			final Iterator<DataEntry> iterator = getEncryptionLayer().entries(gatekeeper.getKeys(), false, false);
			while (iterator.hasNext()) {
				final DataEntry entry = iterator.next();
				final DVDataName item = new DVDataName();
				item.setName(entry.key);
				item.setType(entry.type);
				results.add(item);
			}
		} finally {
			readLock.unlock();
		}
		return results.toArray(new DVDataName[results.size()]);
	}

	/* ---------------------------------------------------------------------------------------------------- *
	 * API for lock timeout and retry limit
	 * ---------------------------------------------------------------------------------------------------- */

	/**
	 * Returns the lock timeout in seconds for this data vault.
	 *
	 * @return The timeout in seconds.
	 */
	public final int getLockTimeout() {
		final Lock readLock = lock.readLock();
		readLock.lock();
		try {
			checkIfExists();
			checkIfUnlocked();
			// The stored timeout is narrowed from long to int seconds.
			return (int) metaInformation.getLockTimeout(gatekeeper.getKeys());
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Sets the lock timeout in seconds for this data vault. This vault must be unlocked to
	 * use this method.
	 *
	 * @param timeSec
	 *            The timeout that is to be used in seconds.
	 */
	public void setLockTimeout(final int timeSec) {
		// Negative values are rejected before taking the lock, while zero is accepted.
		if (timeSec < 0) throw new DataVaultException(ERR_MSG_BAD_VALUE, 4);

		final Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			checkIfExists();
			checkIfUnlocked();
			metaInformation.setLockTimeout(gatekeeper.getKeys(), timeSec);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Returns the number of allowed unsuccessful unlock attempts.
	 *
	 * @return The number of attempts.
	 */
	public int getRetryLimit() {
		final Lock readLock = lock.readLock();
		readLock.lock();
		try {
			// The retry limit is read without vault keys, so it is available while locked, both
			// for legacy and current vaults. Changing it still requires an unlocked vault.
			if (legacy != null) return legacy.getRetryLimit();

			checkIfExists();
			return (int) metaInformation.getRetryLimit();
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Sets the number of allowed unsuccessful unlock attempts.
	 *
	 * @param retryLimit
	 *            The number of attempts.
	 */
	public void setRetryLimit(final int retryLimit) {
		if (retryLimit < 0) throw new DataVaultException(ERR_MSG_BAD_VALUE, 4);

		final Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			checkIfExists();
			checkIfUnlocked();
			metaInformation.setRetryLimit(retryLimit);
		} finally {
			writeLock.unlock();
		}
	}

	/* ---------------------------------------------------------------------------------------------------- *
	 * API for data encryption
	 * ---------------------------------------------------------------------------------------------------- */

	/**
	 * This method takes a byte array representation of an unencrypted data and returns a byte array representation of
	 * the encrypted data. It calls internally the <code>encryptWithInternalIv</code> method with an internal
	 * <code>EncryptionHelper</code> object. <br>
	 *
	 * This method fails with a <code>DataVaultException</code> if the external key has not been loaded yet and the
	 * data vault is locked.
	 *
	 * @param unencryptedStream
	 *            The input data.
	 * @return byte array representation of the encrypted data.
	 */
	public final byte[] encrypt(final byte[] unencryptedStream) {
		// A null input returns null without loading the key or checking the lock state, while an
		// empty array is encrypted normally.
		if(unencryptedStream == null) return null;
		ensureExternalKeyIsLoaded();
		return getEncryptionLayer().encryptionHelper.encryptWithInternalIv(externalKey, unencryptedStream);
	}

	/**
	 * This method takes a byte array representation of an encrypted data and returns a byte array representation of the
	 * decrypted data. It calls internally the <code>decryptWithInternalIv</code> method with an internal
	 * <code>EncryptionHelper</code> object. <br>
	 *
	 * This method fails with a <code>DataVaultException</code> if the external key has not been loaded yet and the
	 * data vault is locked.
	 *
	 * @param encryptedStream
	 *            The encrypted input data.
	 * @return byte array representation of the decrypted data.
	 */
	public final byte[] decrypt(final byte[] encryptedStream) {
		if(encryptedStream == null) return null;
		ensureExternalKeyIsLoaded();
		return getEncryptionLayer().encryptionHelper.decryptWithInternalIv(externalKey, encryptedStream);
	}

	/**
	 * This method reads unencrypted data from an {@link InputStream} and writes the encrypted data to an
	 * {@link OutputStream}. The data is split into chunks of at most 32 KB; each chunk is encrypted on its own and
	 * written preceded by its encrypted length.
	 *
	 * <h4>Notes on using this method:</h4>
	 *
	 * <ul>
	 * <li>The encryption and decryption logic uses a single secret key to transform a plain stream into encrypted
	 * stream and vice-versa. This key is generated on first use and saved in the internal storage of the data vault.</li>
	 * <li>If the key has not been loaded yet, the data vault needs to be unlocked.</li>
	 * <li>Methods <code>encrypt(...)</code> and <code>decrypt(...)</code> run on a separate thread; the listener is
	 * invoked when the operation has completed.</li>
	 * </ul>
	 *
	 * @param unencryptedStream The stream containing input data.
	 * @param encryptedStream   The stream containing encrypted data.
	 * @param listener          The listener to be invoked when the encryption completes.
	 */
	public final void encrypt(final InputStream unencryptedStream, final OutputStream encryptedStream, final EncrypDecryptListener listener) throws DataVaultException {
		// All three arguments are required. Their checks run on the calling thread before any work
		// starts.
		if (listener == null) throw new DataVaultException(ERR_MSG_ENCRYPT_DECRYPT_LISTENER_IS_NOT_SPECIFIED, 4);
		if (unencryptedStream == null) throw new DataVaultException(ERR_MSG_UNENCRYPTED_STREAM_IS_NULL, 4);
		if (encryptedStream == null) throw new DataVaultException(ERR_MSG_ENCRYPTED_STREAM_IS_NULL, 4);

		// Loading the key on the calling thread means a locked vault fails here with a
		// DataVaultException, before any thread starts. The worker reads the volatile key once
		// into a local variable.
		ensureExternalKeyIsLoaded();
		final Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final SecretKey key = externalKey;
					final EncryptionHelper encryptionHelper = getEncryptionLayer().encryptionHelper;
					final DataOutputStream dos = new DataOutputStream(encryptedStream);

					final byte[] buf = new byte[EXT_MAX_CHUNK_SIZE];
					int chunkSize = 0;
					// Chunk boundaries follow what read() returns, not fixed 32 KB blocks. For
					// example, 40,000 bytes delivered in full reads become chunks of 32,768 and
					// 7,232 bytes. A full buffer is encrypted in place, and a short read is first
					// copied to its exact length.
					while ((chunkSize = unencryptedStream.read(buf)) > 0) {
						final byte[] outBuf;
						if(chunkSize < EXT_MAX_CHUNK_SIZE) {
							outBuf = encryptionHelper.encryptWithInternalIv(key, Arrays.copyOf(buf, chunkSize));
						} else {
							outBuf = encryptionHelper.encryptWithInternalIv(key, buf);
						}
						// Each record is a 4-byte big-endian length from writeInt followed by the
						// ciphertext. DataOutputStream does not buffer, so mixing dos and the raw
						// stream keeps this order. Neither stream is flushed or closed here.
						dos.writeInt(outBuf.length);
						encryptedStream.write(outBuf);
					}

					if (listener != null) {
						listener.onSucces(unencryptedStream, encryptedStream);
					}
				} catch (IOException e) {
					if (listener != null) {
						final DataVaultException ex = new DataVaultException(ERR_MSG_ERROR_DURING_STREAM_ENCRYPTION, 6, e);
						listener.onFailure(unencryptedStream, encryptedStream, ex);
					} else {
						Log.e(LOG_TAG, ERR_MSG_ERROR_DURING_STREAM_ENCRYPTION, e);
					}
				}
			}
		});
		t.setName(getClass().getSimpleName() + "(" + id + ")-StreamEncryption");
		t.start();
	}

	/**
	 * This method reads encrypted data, as written by
	 * {@link #encrypt(InputStream, OutputStream, EncrypDecryptListener)}, from an {@link InputStream} and writes the
	 * decrypted data to an {@link OutputStream}. Each chunk is read by its length prefix and decrypted on its own.
	 *
	 * <h4>Notes on using this method:</h4>
	 *
	 * <ul>
	 * <li>The encryption and decryption logic uses a single secret key to transform a plain stream into encrypted
	 * stream and vice-versa. This key is generated on first use and saved in the internal storage of the data vault.</li>
	 * <li>If the key has not been loaded yet, the data vault needs to be unlocked.</li>
	 * <li>Methods <code>encrypt(...)</code> and <code>decrypt(...)</code> run on a separate thread; the listener is
	 * invoked when the operation has completed.</li>
	 * </ul>
	 *
	 * @param encryptedStream The stream containing input data.
	 * @param unencryptedStream The stream containing decrypted data.
	 * @param listener The listener to be invoked when the decryption completes.
	 */
	public final void decrypt(final InputStream encryptedStream, final OutputStream unencryptedStream, final EncrypDecryptListener listener) throws DataVaultException {
		if (listener == null) throw new DataVaultException(ERR_MSG_ENCRYPT_DECRYPT_LISTENER_IS_NOT_SPECIFIED, 4);
		if (unencryptedStream == null) throw new DataVaultException(ERR_MSG_UNENCRYPTED_STREAM_IS_NULL, 4);
		if (encryptedStream == null) throw new DataVaultException(ERR_MSG_ENCRYPTED_STREAM_IS_NULL, 4);

		ensureExternalKeyIsLoaded();
		final Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					final SecretKey key = externalKey;
					final EncryptionHelper encryptionHelper = getEncryptionLayer().encryptionHelper;

					final DataInputStream dis = new DataInputStream(encryptedStream);
					// The loop ends at the end of the stream, met where a length prefix would start.
					int first;
					while ((first = encryptedStream.read()) >= 0) {
						final int n = (first << 24) | (dis.readUnsignedByte() << 16) | dis.readUnsignedShort();
						// A length prefix outside 1 to EXT_MAX_ENCRYPTED_CHUNK_SIZE aborts decryption as
						// an IOException and is reported to the listener.
						if (n <= 0 || n > EXT_MAX_ENCRYPTED_CHUNK_SIZE) throw new IOException("Unexpected chunk size in encrypted stream: " + n);
						final byte[] buf = new byte[n];
						// read may return fewer bytes than requested, so reading repeats until the
						// whole chunk of n bytes is in. A return of 0 or -1 before that is treated
						// as truncated input.
						for (int rd = 0; rd < n; ) {
							final int r = encryptedStream.read(buf, rd, n - rd);
							if (r > 0) rd += r;
							else throw new IOException("Unable to read a chunk from the encrypted stream completely.");
						}
						final byte[] outBuf = encryptionHelper.decryptWithInternalIv(key, buf);
						unencryptedStream.write(outBuf);
					}

					if (listener != null) {
						listener.onSucces(encryptedStream, unencryptedStream);
					}
				} catch (IOException | DataVaultException e) {
					if (listener != null) {
						final DataVaultException ex = new DataVaultException(ERR_MSG_ERROR_DURING_STREAM_DECRYPTION, 6, e);
						listener.onFailure(encryptedStream, unencryptedStream, ex);
					} else {
						Log.e(LOG_TAG, ERR_MSG_ERROR_DURING_STREAM_DECRYPTION, e);
					}
				}
			}
		});
		t.setName(getClass().getSimpleName() + "(" + id + ")-StreamDecryption");
		t.start();
	}

	/* ---------------------------------------------------------------------------------------------------- *
	 * Package methods for SharedDataVault
	 * ---------------------------------------------------------------------------------------------------- */

	protected final void delete() {
		final Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			// Both formats are removed. Current-format storage is deleted only when it properly
			// exists.
			if (legacy != null) legacy.delete();
			if (metaInformation.checkProperExistence()) {
				lowLevelStorage.delete();
			}
		} finally {
			writeLock.unlock();
		}
	}

	final boolean exists() {
		final Lock readLock = lock.readLock();
		readLock.lock();
		try {
			// While unmigrated, existence is answered by the legacy vault.
			return legacy != null ? legacy.isLegacyVaultPresent() : this.metaInformation.checkProperExistence();
		} finally {
			readLock.unlock();
		}
	}

	/* ---------------------------------------------------------------------------------------------------- *
	 * Private methods
	 * ---------------------------------------------------------------------------------------------------- */

	private EncryptionLayer getEncryptionLayer() {
		return metaInformation.encryptionLayer;
	}

	private void checkIfExists() {
		// Code 3 is used for a missing vault.
		if (!metaInformation.checkProperExistence()) throw new DataVaultException(ERR_MSG_VAULT_DOES_NOT_EXIST, 3);
	}

	private void checkIfUnlocked() {
		gatekeeper.checkLockTimeout();
		// checkLockTimeout runs first, so a vault whose timeout has expired is reported as locked
		// (code 8).
		if (gatekeeper.getKeys() == null) throw new DataVaultException(ERR_MSG_VAULT_IS_LOCKED, 8);
	}

	private void doUnlock(char[] password, char[] salt, final boolean validateImmediately) {
		// An empty array is turned into null, so null and "" both mean the default password.
		if (password != null && password.length == 0) password = null;

		final Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			// Migration has to run before checkIfExists, because a vault that exists only in the
			// legacy format has no current-format storage yet and would otherwise be reported as
			// missing (code 3). After migration the normal unlock runs against the migrated data.
			ensureLegacyIsMigrated(password, salt);
			checkIfExists();
			final Gatekeeper.UnlockProcess unlockProcess = gatekeeper.beginUnlock(password);
			// A null unlock process is treated as a password mismatch (code 4).
			if (unlockProcess == null) throw new DataVaultException(ERR_MSG_INVALID_CREDENTIALS, 4);

			// A vault opened through an older derivation is re-encrypted with the preferred keys
			// before the unlock completes.
			if (!unlockProcess.isEncryptedWithPreferredKeys()) reEncryptDataVault(unlockProcess.successfulKeys, unlockProcess.preferredKeys, unlockProcess.successfulDerivation);
			metaInformation.ensurePolicyIsStoredUnencrypted(unlockProcess.successfulKeys);
			unlockProcess.complete(validateImmediately, true);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * The caller must hold the write lock and the vault must be unlocked. The current keys are
	 * captured before unlockDirectly replaces them, because reEncryptDataVault needs both sets.
	 * The policy check runs first, so a rejected password (codes 50 to 56) leaves keys and data
	 * untouched.
	 */
	private void doModifyPassword(char[] newPassword) {
		if (newPassword != null && newPassword.length == 0) newPassword = null;
		final DataEntryEncryptionKeys currentKeys = gatekeeper.getKeys();
		metaInformation.getPolicy(currentKeys).validatePassword(newPassword);
		setupMetaInformation();
		gatekeeper.unlockDirectly(newPassword);
		final DataEntryEncryptionKeys newKeys = gatekeeper.getKeys();
		reEncryptDataVault(currentKeys, newKeys, preferredDerivation);
		// Keeps the cached isDefaultPasswordUsed answer in step with the new password without
		// deriving keys again.
		canBeOpenedWithDefaultPassword = newPassword == null;
		doResetLockTimeout();
	}

	private void doResetLockTimeout() {
		metaInformation.setLastUnlockTime(gatekeeper.getKeys(), System.currentTimeMillis());
	}

	/**
	 * The write lock is reentrant, so doUnlock and doModifyPassword can take it again inside this
	 * block. Holding it across both steps means no other thread sees the vault unlocked with the
	 * old password in between. The plain unlock path passes true for validateImmediately, while
	 * this path passes false.
	 */
	private void doUnlockAndModifyPassword(final char[] currentPassword, final char[] currentSalt, final char[] newPassword) {
		final Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			doUnlock(currentPassword, currentSalt, false);
			doModifyPassword(newPassword);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Moves every entry and all meta-information from currentKeys to newKeys. Each entry is first
	 * stored as null under the old keys, which is how entries are removed here, and then stored
	 * with its value under the new keys. Only LowLevelTransactionalStorage gets begin, commit and
	 * rollback; any other storage is written entry by entry.
	 */
	private void reEncryptDataVault(final DataEntryEncryptionKeys currentKeys, final DataEntryEncryptionKeys newKeys, final EncryptionKeyDerivation currentDerivation) {
		LowLevelTransactionalStorage transactionalStorage = null;
		if (lowLevelStorage instanceof LowLevelTransactionalStorage) transactionalStorage = (LowLevelTransactionalStorage) lowLevelStorage;
		if (transactionalStorage != null) transactionalStorage.begin();
		try {
			final EncryptionLayer encryptionLayer = getEncryptionLayer();
			final Iterator<DataEntry> iterator = encryptionLayer.entries(currentKeys, false, true);
			while (iterator.hasNext()) {
				final DataEntry entry = iterator.next();
				encryptionLayer.saveAndEncryptEntry(currentKeys, entry.key, null, entry.type);
				encryptionLayer.saveAndEncryptEntry(newKeys, entry.key, entry.value, entry.type);
			}
			metaInformation.reEncryptAll(currentKeys, newKeys, getRetryParameterPassword(), currentDerivation, preferredDerivation);
			metaInformation.setPreferredDerivationFingerprint(preferredDerivation);
			// The reset time is cleared (-1) under the old keys and written fresh under the new
			// ones, so only the new key set carries a valid password-reset timestamp.
			metaInformation.setLastPasswordResetTime(currentKeys, -1);
			metaInformation.setLastPasswordResetTime(newKeys, System.currentTimeMillis());
			if (transactionalStorage != null) transactionalStorage.commit();
		} catch (final RuntimeException | Error e) {
			if (transactionalStorage != null) transactionalStorage.rollback();
			gatekeeper.lock();
			throw e;
		}
	}

	/**
	 * Converts a legacy vault into the current format. New keys are derived from the same password
	 * with the preferred derivation and the salts set up by setupMetaInformation. The legacy vault
	 * is deleted only after all entries and meta values have been written.
	 */
	private void ensureLegacyIsMigrated(char[] password, char[] salt) {
		if (legacy != null) {
			// When the legacy unlock fails, a legacy vault that has disappeared is reported as
			// deleted (code 3) and forgotten. A vault that is still present means a wrong password
			// (code 4).
			if (!legacy.unlock(password, salt)) {
				if (!legacy.isLegacyVaultPresent()) {
					legacy = null;
					throw new DataVaultException(ERR_MSG_VAULT_DELETED, 3);
				}
				throw new DataVaultException(ERR_MSG_INVALID_CREDENTIALS, 4);
			}
			setupMetaInformation();
			final SecretKey keyOfEntryKeys = preferredDerivation.derive(password, metaInformation.getEntryKeySalt());
			final SecretKey keyOfEntryValues = preferredDerivation.derive(password, metaInformation.getEntryValueSalt());
			final DataEntryEncryptionKeys keys = new DataEntryEncryptionKeys(keyOfEntryKeys, keyOfEntryValues);
			final Iterator<DataEntry> iterator = legacy.retrieveAllDataEntries();
			if (iterator != null) while (iterator.hasNext()) {
				final DataEntry entry = iterator.next();
				getEncryptionLayer().saveAndEncryptEntry(keys, entry.key, entry.value, entry.type);
			}
			// Retry count and last unlock time are carried over only when the legacy vault reports
			// them; otherwise the values set by setupMetaInformation remain.
			final Long retryCount = legacy.getRetryCount();
			if (retryCount != null) metaInformation.setRetryCount(retryCount);
			final Long lastUnlockTime = legacy.getLastUnlockTime();
			if (lastUnlockTime != null) metaInformation.setLastUnlockTime(keys, lastUnlockTime);
			metaInformation.setPolicy(keys, legacy.getPasswordPolicy());
			metaInformation.setLastPasswordResetTime(keys, System.currentTimeMillis());
			metaInformation.setVersionNumber(keys, VERSION_NUMBER);
			legacy.delete();
			legacy = null;
		}
	}

	private void setupMetaInformation() {
		metaInformation.setup(getRetryParameterPassword(), preferredDerivation);
	}

	/**
	 * The vault ID is combined with a fixed suffix, so retry parameters can be read without the
	 * user's password and differ for each vault ID. This is why getRetryLimit works while the
	 * vault is locked.
	 */
	private char[] getRetryParameterPassword() {
		return (id + PASSWORD_FOR_RETRY_PARAMS).toCharArray();
	}

	@SuppressWarnings("ConstantConditions")
	private void doSetValue(final String key, final byte[] newValue, final int type) {
		final Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			checkIfExists();
			checkIfUnlocked();
			final DataEntryEncryptionKeys kek = gatekeeper.getKeys();
			// delete the entry if it already exists for any other data type
			for(int tp : LowLevelStorage.DV_ALL_DATA_TYPES) {
				if(tp == type) continue;
				getEncryptionLayer().saveAndEncryptEntry(kek, key, null, tp);
			}
			// set our new value!
			getEncryptionLayer().saveAndEncryptEntry(kek, key, newValue, type);
		} finally {
			writeLock.unlock();
		}
	}

	@SuppressWarnings("ConstantConditions")
	private byte[] doGetValue(final String key, final int type) {
		// The write lock is needed because checkIfUnlocked may lock the vault when the timeout has expired.
		final Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			checkIfExists();
			checkIfUnlocked();
			final DataEntryEncryptionKeys kek = gatekeeper.getKeys();
			// retrieve normal if entry type is known
			if(type != 0) {
				return getEncryptionLayer().loadAndDecryptEntry(kek, key, type);
			}
			// retrieve first non null value or null if no entry exists
			for(int tp : LowLevelStorage.DV_ALL_DATA_TYPES) {
				byte[] value = getEncryptionLayer().loadAndDecryptEntry(kek, key, tp);
				if(value != null) return value;
			}
			return null;
		} finally {
			writeLock.unlock();
		}
	}

	@SuppressWarnings("ConstantConditions")
	private void ensureExternalKeyIsLoaded() {
		// Once loaded, the external key stays in this volatile field for the life of the object.
		// lock() does not clear it, so encrypt and decrypt keep working after the vault has been
		// locked.
		if (externalKey == null) {
			final Lock writeLock = lock.writeLock();
			writeLock.lock();
			try {
				checkIfExists();
				checkIfUnlocked();
				// The external key is stored as an ordinary binary entry, so reEncryptDataVault
				// moves it along with every password change.
				final byte[] bytes = getEncryptionLayer().loadAndDecryptEntry(gatekeeper.getKeys(), DBKEY_EXTERNALKEY, 3);
				if (bytes != null) {
					externalKey = new SecretKeySpec(bytes, 0, bytes.length, "AES");
				} else {
					// A first use generates a new key from a 32-byte random password and a 32-byte
					// random salt through the preferred derivation, and persists it at once.
					final byte[] randSalt = new byte[32];
					new SecureRandom().nextBytes(randSalt);
					final byte[] randPass = new byte[32];
					new SecureRandom().nextBytes(randPass);
					externalKey = preferredDerivation.derive((new String(randPass, Charset.forName("UTF-8"))).toCharArray(), randSalt);
					getEncryptionLayer().saveAndEncryptEntry(gatekeeper.getKeys(), DBKEY_EXTERNALKEY, externalKey.getEncoded(), 3);
				}
			} finally {
				writeLock.unlock();
			}
		}
	}

	/* ---------------------------------------------------------------------------------------------------- *
	 * Abstract Methods
	 * ---------------------------------------------------------------------------------------------------- */
	abstract DataVaultLifecycleManager<?> getLifecycleManager();

	/* ---------------------------------------------------------------------------------------------------- *
	 * Class DVPasswordPolicy
	 * ---------------------------------------------------------------------------------------------------- */

	/**
	 * A DataVault password policy that can be applied for password changes or when modified. <br>
	 * During modification of the password, it checks whether the input password (<b> is allowed </b>) or <b> is not
	 * allowed </b>. This class consists of multiple properties such as digits, alphabet, symbols (or any set of
	 * characters) and their respective occurrences in password which returns a boolean indicating whether the input
	 * password <b> is allowed </b> or <b> is not allowed </b>.
	 */
	public static class DVPasswordPolicy implements Serializable {

		private final static String ERR_MSG_INCOMPATIBLE_PASSWORD = "Password Violates set password policy";
		static private final String ERR_MSG_BAD_VALUE = "Numeric argument may not be negative";
		/**
		 * An instance holding only field defaults, compared through equals by
		 * isDefaultPasswordPolicy.
		 */
		private static final DVPasswordPolicy DEFAULT_POLICY = new DVPasswordPolicy();
		private boolean isDefaultPasswordAllowed = true;
		private int minLength = 0;
		private boolean hasDigits = false;
		private boolean hasUpper = false;
		private boolean hasLower = false;
		private boolean hasSpecial = false;
		private int expirationDays = 0;
		private int minUniqueChars = 0;
		private int lockTimeout = 0;
		private int retryLimit = 0;
		private boolean fingerprintEnabled = true;

		/**
		 * Gets whether default (i.e. empty password) is allowed.
		 * 
		 * @return A boolean flag indicating whether an empty password is allowed.
		 */
		public final boolean getIsDefaultPasswordAllowed() {
			return isDefaultPasswordAllowed;
		}

		/**
		 * Sets whether default (i.e. empty password) is allowed.
		 * 
		 * @param value Boolean indicating whether an empty password is allowed.
		 */
		public final void setIsDefaultPasswordAllowed(final boolean value) {
			isDefaultPasswordAllowed = value;
		}

		/**
		 * Gets the minimum length is in number of characters required for password.
		 * 
		 * @return The minimum number of characters.
		 */
		public final int getMinLength() {
			return minLength;
		}

		/**
		 * Sets the minimum length is in number of characters required for password.
		 * 
		 * @param value The minimum number of characters.
		 */
		public final void setMinLength(final int value) {
			minLength = value;
		}

		/**
		 * Gets a boolean indicating whether the password needs at least one digit.
		 * 
		 * @return Boolean flag indicating whether a digit is required.
		 */
		public final boolean getHasDigits() {
			return hasDigits;
		}

		/**
		 * Sets a boolean indicating whether the password needs at least one digit.
		 * 
		 * @param value Boolean flag indicating whether a digit is required.
		 */
		public final void setHasDigits(final boolean value) {
			hasDigits = value;
		}

		/**
		 * Gets a boolean indicating whether the password needs at least one uppercase letter.
		 * 
		 * @return Boolean flag indicating whether an uppercase letter is required.
		 */
		public final boolean getHasUpper() {
			return hasUpper;
		}

		/**
		 * Sets a boolean indicating whether the password needs at least one uppercase letter.
		 * 
		 * @param value Boolean flag indicating whether an uppercase letter is required.
		 */
		public final void setHasUpper(final boolean value) {
			hasUpper = value;
		}

		/**
		 * Gets a boolean indicating whether the password needs at least one lowercase letter.
		 * 
		 * @return Boolean flag indicating whether a lowercase letter is required.
		 */
		public final boolean getHasLower() {
			return hasLower;
		}

		/**
		 * Sets a boolean indicating whether the password needs at least one lowercase letter.
		 * 
		 * @param value Boolean flag indicating whether a lowercase letter is required.
		 */
		public final void setHasLower(final boolean value) {
			hasLower = value;
		}

		/**
		 * Gets a boolean indicating whether the password needs at least one special character.
		 * 
		 * @return Boolean flag indicating whether a special character is required.
		 */
		public final boolean getHasSpecial() {
			return hasSpecial;
		}

		/**
		 * Sets a boolean indicating whether the password needs at least one special character.
		 * 
		 * @param value Boolean flag indicating whether a special character is required.
		 */
		public final void setHasSpecial(final boolean value) {
			hasSpecial = value;
		}

		/**
		 * Gets maximum number of days after which this password will expire (and must be modified with another one).
		 * 
		 * @return The maximum number of days.
		 */
		public final int getExpirationDays() {
			return expirationDays;
		}

		/**
		 * Sets maximum number of days after which this password will expire (and must be modified with another one).
		 * 
		 * @param value The maximum number of days.
		 */
		public final void setExpirationDays(final int value) {
			expirationDays = value;
		}

		/**
		 * Gets minimum number of unique characters required for the password.
		 * 
		 * @return Minimum number of characters.
		 */
		public final int getMinUniqueChars() {
			return minUniqueChars;
		}

		/**
		 * Sets minimum number of unique characters required for the password.
		 * 
		 * @param value Minimum number of characters.
		 */
		public final void setMinUniqueChars(final int value) {
			minUniqueChars = value;
		}

		/**
		 * Gets the timeout in seconds for this data vault.
		 *
		 * @return The timeout in seconds.
		 */
		public final int getLockTimeout() {
			return lockTimeout;
		}

		/**
		 * Sets the timeout in seconds for this data vault.
		 * @param value The timeout in seconds.
		 */
		public final void setLockTimeout(final int value) {
			lockTimeout = value;
		}

		/**
		 * Returns the number of allowed unsuccessful unlock attempts.
		 *
		 * @return The number of attempts.
		 */
		public final int getRetryLimit() {
			return retryLimit;
		}

		/**
		 * Sets the number of allowed unsuccessful unlock attempts.
		 * @param value The number of attempts.
		 */
		public final void setRetryLimit(final int value) {
			retryLimit = value;
		}

		/**
		 * Gets whether fingerprint usage is enabled.
		 * 
		 * @return A boolean flag indicating whether fingerprint usage is enabled.
		 */
		public final boolean getFingerprintEnabled() {
			return fingerprintEnabled;
		}

		/**
		 * Sets whether fingerprint usage is enabled.
		 * 
		 * @param value
		 *            Boolean indicating whether fingerprint usage is enabled.
		 */
		public final void setFingerprintEnabled(final boolean value) {
			fingerprintEnabled = value;
		}

		public final boolean isDefaultPasswordPolicy() {
			return equals(DEFAULT_POLICY);
		}

		/**
		 * @deprecated Use equals
		 */
		@Deprecated
		public boolean compares(DVPasswordPolicy dvPasswordPolicy) {
			return equals(dvPasswordPolicy);
		}
		
		public final void validate() {
			// Only negative numbers are invalid. Zero is allowed for every field and means no
			// limit.
			if(getMinLength() < 0) throw new DataVaultException(ERR_MSG_BAD_VALUE, 4);
			if(getExpirationDays() < 0) throw new DataVaultException(ERR_MSG_BAD_VALUE, 4);
			if(getMinUniqueChars() < 0) throw new DataVaultException(ERR_MSG_BAD_VALUE, 4);
			if(getLockTimeout() < 0) throw new DataVaultException(ERR_MSG_BAD_VALUE, 4);
			if(getRetryLimit() < 0) throw new DataVaultException(ERR_MSG_BAD_VALUE, 4);
		}
		
		public final void validatePassword(char[] pw) {

			int length = pw == null ? 0 : pw.length;

			boolean hasDigits = false, hasUpper = false, hasLower = false, hasSpecial = false;

			int nUnique = 0;

			// An empty or null password skips all other rules. When defaults are allowed it passes
			// even with a positive minLength.
			if (length == 0) {
				if (!getIsDefaultPasswordAllowed()) throw new DataVaultException(ERR_MSG_INCOMPATIBLE_PASSWORD, 50, this);
			} else {
				loop: for (int i = 0; i < length; i++) {
					final char c = pw[i];
					// Only ASCII ranges count as digits or letters; any other character, for
					// example 'é', counts as special.
					if (c >= '0' && c <= '9') hasDigits = true;
					else if (c >= 'A' && c <= 'Z') hasUpper = true;
					else if (c >= 'a' && c <= 'z') hasLower = true;
					else hasSpecial = true;
					// A character counts as unique only if it has not appeared earlier. For
					// example, "aab1" gives 3.
					for (int j = 0; j < i; j++) {
						if (pw[j] == pw[i]) continue loop;
					}
					nUnique++;
				}
				// The first failing rule decides the code: 51 length, 52 digit, 53 upper, 54
				// lower, 55 special, 56 unique. Code 50 is an empty password that is not allowed.
				if (getMinLength() > 0 && length < getMinLength()) throw new DataVaultException(ERR_MSG_INCOMPATIBLE_PASSWORD, 51, this);

				else if (getHasDigits() && !hasDigits) throw new DataVaultException(ERR_MSG_INCOMPATIBLE_PASSWORD, 52, this);

				else if (getHasUpper() && !hasUpper) throw new DataVaultException(ERR_MSG_INCOMPATIBLE_PASSWORD, 53, this);

				else if (getHasLower() && !hasLower) throw new DataVaultException(ERR_MSG_INCOMPATIBLE_PASSWORD, 54, this);

				else if (getHasSpecial() && !hasSpecial) throw new DataVaultException(ERR_MSG_INCOMPATIBLE_PASSWORD, 55, this);

				else if (getMinUniqueChars() > 0 && nUnique < getMinUniqueChars()) throw new DataVaultException(ERR_MSG_INCOMPATIBLE_PASSWORD, 56, this);
			}
		}
		
		@Override
		public final int hashCode() {
			// This covers the same eleven fields as equals, so equal policies hash alike.
			int result = isDefaultPasswordAllowed ? 1 : 0;
			result = 31 * result + minLength;
			result = 31 * result + (hasDigits ? 1 : 0);
			result = 31 * result + (hasUpper ? 1 : 0);
			result = 31 * result + (hasLower ? 1 : 0);
			result = 31 * result + (hasSpecial ? 1 : 0);
			result = 31 * result + expirationDays;
			result = 31 * result + minUniqueChars;
			result = 31 * result + lockTimeout;
			result = 31 * result + retryLimit;
			result = 31 * result + (fingerprintEnabled ? 1 : 0);
			return result;
		}

		@Override
		public final boolean equals(Object o) {
			if (this == o) return true;
			// Because getClass is compared, an instance of a subclass never equals a plain
			// DVPasswordPolicy.
			if (o == null || getClass() != o.getClass()) return false;

			DVPasswordPolicy that = (DVPasswordPolicy)o;

			return isDefaultPasswordAllowed == that.isDefaultPasswordAllowed && minLength == that.minLength
					&& hasDigits == that.hasDigits
					&& hasUpper == that.hasUpper
					&& hasLower == that.hasLower
					&& hasSpecial == that.hasSpecial
					&& expirationDays == that.expirationDays
					&& minUniqueChars == that.minUniqueChars
					&& lockTimeout == that.lockTimeout
					&& retryLimit == that.retryLimit
					&& fingerprintEnabled == that.fingerprintEnabled;
		}
	}

	/**
	 * The data for DataVault API, returned when enumerating the data entries, contains the data entry's name and the data entry's type.
	 * The type of the data entry indicates how to interpret the data, i.e. whether it is encoded in UTF-8 or just should stay binary.
	 */
	public static class DVDataName {

		/**
		 * The name of the data value.
		 */
		private String name;

		/**
		 * The type of the data value.
		 */
		private int type;

		/**
		 * Gets the name of the value.
		 * 
		 * @return Value name.
		 */
		public String getName() {
			return name;
		}

		/**
		 * Sets value name.
		 * 
		 * @param value Value name.
		 */
		public void setName(String value) {
			name = value;
		}

		/**
		 * Gets the value type.
		 * 
		 * @return Value type.
		 */
		public int getType() {
			return type;
		}

		/**
		 * Sets value type.
		 * @param value Value type.
		 */
		public void setType(int value) {
			type = value;
		}

	}

}
