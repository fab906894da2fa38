package com.sybase.persistence;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Iterator;

import javax.crypto.SecretKey;

/**
 * Class that represents all the entries in the meta layer of a data vault.
 */
final class MetaInformation {
    /**
     * Each name is the storage key under which its value is persisted. Renaming one leaves
     * existing vaults with an entry that is no longer found, so the getter falls back to its
     * default.
     */
    private final static String NAME_PREFERRED_DERIVATION_FINGERPRINT = "PreferredDerivationFingerprint";
    private final static String NAME_SALT_KEY = "saltK";
    private final static String NAME_SALT_VALUE = "saltV";
    private final static String NAME_VERSION_NUMBER = "VersionNumber";
    private final static String NAME_LAST_UNLOCK_TIME = "LastUnlockTime";
    private final static String NAME_LAST_PASSWORD_RESET_TIME = "LastPasswordResetTime";
    private final static String NAME_RETRY_LIMIT = "RetryLimit";
    private final static String NAME_RETRY_COUNT = "RetryCount";
    private final static String NAME_DEFAULT_PASSWORD_ALLOWED = "DefaultPasswordAllowed";
    private final static String NAME_MIN_LENGTH = "MinLength";
    private final static String NAME_HAS_DIGITS = "HasDigits";
    private final static String NAME_HAS_UPPER = "HasUpper";
    private final static String NAME_HAS_LOWER = "HasLower";
    private final static String NAME_HAS_SPECIAL = "HasSpecial";
    private final static String NAME_MIN_UNIQUE_CHARS = "MinUniqueChars";
    private final static String NAME_FINGERPRINT_ALLOWED = "FingerprintAllowed";
    private final static String NAME_IV_KEY = "ivKey";
    private final static String NAME_LOCK_TIMEOUT = "LockTimeout";
    private final static String NAME_PASSWORD_TIMEOUT = "PasswordTimeout";
    /**
     * These defaults are returned when an entry is absent. Zero therefore also means "not
     * recorded".
     */
    private final static int DEFAULT_RETRY_LIMIT = 0;
    private final static int DEFAULT_RETRY_COUNT = 0;
    private final static int DEFAULT_LAST_UNLOCK = 0;
    private final static int DEFAULT_LOCK_TIMEOUT = 0;
    private final static int DEFAULT_PASSWORD_TIMEOUT = 0;
    private final static int DEFAULT_LAST_PASSWORD_RESET = 0;
    private final LowLevelStorage lowLevelStorage;
    /**
     * This is assigned only in setup and reEncryptRetryParameters. The retry limit and count
     * accessors rely on setup having run first.
     */
    private DataEntryEncryptionKeys retryParameterKeys;
    final EncryptionLayer encryptionLayer;

    /**
     * Construct a {@link MetaInformation} object.
     *
     * @param transformation The cipher transformation used by the encryption layer.
     * @param lowLevelStorage The {@link LowLevelStorage} instance the entries of a data vault
     *                        resides in.
     */
    MetaInformation(String transformation, LowLevelStorage lowLevelStorage) {
        this.lowLevelStorage = lowLevelStorage;
        // lowLevelStorage must be assigned first because getEntryKeyIv reads through it. For a
        // vault with no stored IV, setup later persists the IV this layer holds.
        encryptionLayer = new EncryptionLayer(transformation, getEntryKeyIv(), lowLevelStorage);
    }

    /**
     * Check the proper existence of meta information. A data vault whose meta information is only
     * partially present is deleted.
     *
     * @return true if the all meta information exists, false otherwise.
     */
    boolean checkProperExistence() {
        // The IV and both salts are the vault's meta information. All three present means the
        // vault exists.
        byte[] entryKeyIv = getEntryKeyIv();
        byte[] entryKeySalt = getEntryKeySalt();
        byte[] entryValueSalt = getEntryValueSalt();
        if (entryKeyIv == null || entryKeySalt == null || entryValueSalt == null) {
            // This starts as true so that a partial set of the three entries is always treated as
            // inconsistent.
            boolean hasEntries = true;
            // Only keys are needed to learn whether any entry exists. The iterator may hold a
            // cursor, so it is closed in the finally block.
            Iterator<DataEntry> entries = lowLevelStorage.rawEntries(true, false);
            try {
                // With no meta information at all, the vault is only inconsistent if it still has entries.
                if (entryKeyIv == null && entryKeySalt == null && entryValueSalt == null) {
                    hasEntries = entries.hasNext();
                }
            }
            finally {
                if (entries instanceof Closeable) {
                    try {
                        ((Closeable)entries).close();
                    }
                    catch (IOException e) {
                        // A close failure is only logged. The existence decision below still
                        // stands.
                        Log.e("DataVault", "Unexpected error checking proper data vault existence", e);
                    }
                }
            }
            // With none of the three entries and no other entries, there is simply no vault yet,
            // so nothing is deleted.
            if (!hasEntries) {
                return false;
            }
            Log.w("DataVault", "A halfway-existing data vault is found whose contents are inconsistent.");
            // This removes every entry of the vault, data included, so that setup can start over
            // with fresh salts and IV.
            lowLevelStorage.delete();
            return false;
        }
        return true;
    }

    /**
     * Get the fingerprint of the preferred password-and-salt derivation function.
     *
     * @return The fingerprint as a byte array.
     */
    byte[] getPreferredDerivationFingerprint() {
        return getUnencryptedParameter(NAME_PREFERRED_DERIVATION_FINGERPRINT);
    }

    /**
     * Set the preferred password-and-salt derivation function represented by its fingerprint.
     *
     * @param preferredDerivation The preferred password-and-salt derivation function.
     */
    void setPreferredDerivationFingerprint(EncryptionKeyDerivation preferredDerivation) {
        setUnencryptedParameter(NAME_PREFERRED_DERIVATION_FINGERPRINT, preferredDerivation.fingerprint());
    }

    /**
     * Get the salt used to encrypt the encryption keys an entry is encrypted with.
     *
     * @return The salt.
     */
    byte[] getEntryKeySalt() {
        return getUnencryptedParameter(NAME_SALT_KEY);
    }

    /**
     * Set the salt used to encrypt the encryption keys an entry is encrypted with.
     *
     * @param salt The salt.
     */
    private void setEntryKeySalt(byte[] salt) {
        setUnencryptedParameter(NAME_SALT_KEY, salt);
    }

    /**
     * Get the salt used to encrypt the value of an entry.
     *
     * @return The salt.
     */
    byte[] getEntryValueSalt() {
        return getUnencryptedParameter(NAME_SALT_VALUE);
    }

    /**
     * Set the salt used to encrypt the value of an entry.
     *
     * @param salt The salt.
     */
    private void setEntryValueSalt(byte[] salt) {
        setUnencryptedParameter(NAME_SALT_VALUE, salt);
    }

    /**
     * Get the maximum number of allowed unsuccessful attempts to enter the data vault password.
     *
     * @return The limit.
     */
    long getRetryLimit() {
        // The retry parameters are encrypted with keys derived from the retry parameter password,
        // not with the key-encryption keys passed to the other accessors.
        byte[] value = getEncryptedParameter(retryParameterKeys, NAME_RETRY_LIMIT);
        return value != null ? LowLevelStorage.entryValueToLong(value) : DEFAULT_RETRY_LIMIT;
    }

    /**
     * Set the maximum number of allowed unsuccessful attempts to enter the data vault password.
     *
     * @param limit The limit.
     */
    void setRetryLimit(long limit) {
        byte[] value = LowLevelStorage.longToEntryValue(limit);
        setEncryptedParameter(retryParameterKeys, NAME_RETRY_LIMIT, value);
    }

    /**
     * Get the number of unsuccessful attempts to enter the data vault password.
     *
     * @return The number of unsuccessful attempts.
     */
    long getRetryCount() {
        byte[] value = getEncryptedParameter(retryParameterKeys, NAME_RETRY_COUNT);
        return value != null ? LowLevelStorage.entryValueToLong(value) : DEFAULT_RETRY_COUNT;
    }

    /**
     * Set the number of unsuccessful attempts to enter the data vault password.
     *
     * @param count The number of unsuccessful attempts.
     */
    void setRetryCount(long count) {
        byte[] value = LowLevelStorage.longToEntryValue(count);
        setEncryptedParameter(retryParameterKeys, NAME_RETRY_COUNT, value);
    }

    /**
     * Check whether the version number of a data vault can be read using a given key.
     *
     * @param keyOfEntryKeys The key to encrypt other keys with.
     * @return true if the version number of a data vault can be read using the given
     *         {@code keyOfEntryKeys}, false otherwise.
     */
    boolean isVersionNumberReadable(SecretKey keyOfEntryKeys) {
        // This only tests readability under the given key; the stored value is not returned.
        return encryptionLayer.containsEntry(keyOfEntryKeys, NAME_VERSION_NUMBER, 1);
    }

    /**
     * Set the version number entry using the specified key-encryption keys.
     *
     * @param keys           The key-encryption keys.
     * @param versionNumber  The version number.
     */
    void setVersionNumber(DataEntryEncryptionKeys keys, long versionNumber) {
        byte[] value = LowLevelStorage.longToEntryValue(versionNumber);
        setEncryptedParameter(keys, NAME_VERSION_NUMBER, value);
    }

    /**
     * Get the time when the data vault was unlocked for the last time.
     *
     * @param keys The key-encryption keys.
     * @return The last unlock time or 0 if none is recorded.
     */
    long getLastUnlockTime(DataEntryEncryptionKeys keys) {
        byte[] value = getEncryptedParameter(keys, NAME_LAST_UNLOCK_TIME);
        return value != null ? LowLevelStorage.entryValueToLong(value) : DEFAULT_LAST_UNLOCK;
    }

    /**
     * Set the time when the data vault was unlocked for the last time.
     *
     * @param keys           The key-encryption keys.
     * @param time           The time.
     */
    void setLastUnlockTime(DataEntryEncryptionKeys keys, long time) {
        byte[] value = LowLevelStorage.longToEntryValue(time);
        setEncryptedParameter(keys, NAME_LAST_UNLOCK_TIME, value);
    }

    /**
     * Get the last password reset time.
     *
     * @param keys The key-encryption keys.
     * @return The last password reset time or 0 if none is recorded.
     */
    long getLastPasswordResetTime(DataEntryEncryptionKeys keys) {
        final byte[] value = getEncryptedParameter(keys, NAME_LAST_PASSWORD_RESET_TIME);
        return value != null ? LowLevelStorage.entryValueToLong(value) : DEFAULT_LAST_PASSWORD_RESET;
    }

    /**
     * Set the last password reset time.
     *
     * @param keys                      The key-encryption keys.
     * @param lastPasswordResetTime     The last password reset time. A negative number clears the
     *                                  current value.
     */
    void setLastPasswordResetTime(DataEntryEncryptionKeys keys, long lastPasswordResetTime) {
        // A negative time stores null, the value this class also uses to remove an entry. The
        // getter then reports 0 again.
        final byte[] value = lastPasswordResetTime >= 0 ? LowLevelStorage.longToEntryValue(lastPasswordResetTime) : null;
        setEncryptedParameter(keys, NAME_LAST_PASSWORD_RESET_TIME, value);
    }

    /**
     * Get the time for which the data vault will be locked after too many unsuccessful attempts
     * to enter the password.
     *
     * @param keys The key-encryption keys.
     * @return The lock timeout.
     */
    long getLockTimeout(DataEntryEncryptionKeys keys) {
        byte[] value = getEncryptedParameter(keys, NAME_LOCK_TIMEOUT);
        return value != null ? LowLevelStorage.entryValueToLong(value) : DEFAULT_LOCK_TIMEOUT;
    }

    /**
     * Set the time for which the data vault should be locked after too many unsuccessful attempts
     * to enter the password.
     *
     * @param keys           The key-encryption keys.
     * @param lockTimeout    The lock timeout.
     */
    void setLockTimeout(DataEntryEncryptionKeys keys, long lockTimeout) {
        byte[] value = LowLevelStorage.longToEntryValue(lockTimeout);
        setEncryptedParameter(keys, NAME_LOCK_TIMEOUT, value);
    }

    /**
     * Check whether the password policy values are stored unencrypted.
     *
     * @return true if the policy parameters are stored unencrypted, false otherwise.
     */
    boolean isPolicyStoredUnencrypted() {
        // The unencrypted DefaultPasswordAllowed entry is the marker for the unencrypted policy
        // layout. setPolicy always writes it.
        return getUnencryptedParameter(NAME_DEFAULT_PASSWORD_ALLOWED) != null;
    }

    /**
     * Make sure that password policy values are stored unencrypted.
     *
     * @param keys           The key-encryption keys.
     */
    void ensurePolicyIsStoredUnencrypted(DataEntryEncryptionKeys keys) {
        // The order matters. The encrypted values are read while the marker is still absent, then
        // rewritten unencrypted, which also sets the marker, and only then removed. With null
        // keys, getPolicy returns null and setPolicy would store the default policy instead.
        // PasswordTimeout and LockTimeout stay encrypted and are not removed.
        if (!isPolicyStoredUnencrypted()) {
            // Obtain policy parameters.
            final DataVault.DVPasswordPolicy policy = getPolicy(keys);

            // Store the policy parameters unencrypted.
            setPolicy(keys, policy);

            // Eliminate all encrypted parameters.
            setEncryptedParameter(keys, NAME_DEFAULT_PASSWORD_ALLOWED, null);
            setEncryptedParameter(keys, NAME_MIN_LENGTH, null);
            setEncryptedParameter(keys, NAME_HAS_DIGITS, null);
            setEncryptedParameter(keys, NAME_HAS_UPPER, null);
            setEncryptedParameter(keys, NAME_HAS_LOWER, null);
            setEncryptedParameter(keys, NAME_HAS_SPECIAL, null);
            setEncryptedParameter(keys, NAME_MIN_UNIQUE_CHARS, null);
            setEncryptedParameter(keys, NAME_FINGERPRINT_ALLOWED, null);
        }
    }

    /**
     * Get the password policy of the data vault.
     *
     * @param keys The key-encryption keys. If null, parameters that are stored encrypted are not
     *             obtained.
     * @return The password policy of the data vault or null if the policy is stored encrypted and
     *         no keys are given.
     */
    DataVault.DVPasswordPolicy getPolicy(DataEntryEncryptionKeys keys) {
        // The marker is evaluated once, so every field below is read from the same layout.
        final boolean policyIsStoredEncrypted = !isPolicyStoredUnencrypted();

        // Without keys, an encrypted policy cannot be read at all. An unencrypted one can, minus
        // the always-encrypted timeouts.
        if (policyIsStoredEncrypted && keys == null) {
            return null;
        }
        else {
            // Any field whose entry is absent keeps the default of a new DVPasswordPolicy.
            final DataVault.DVPasswordPolicy policy = new DataVault.DVPasswordPolicy();

            // The retry limit is protected by the retry parameter keys.
            policy.setRetryLimit((int)getRetryLimit());

            // The retry limit is narrowed to int, so a stored value beyond the int range is
            // truncated.
            byte[] value;

            if (policyIsStoredEncrypted) {
                value = getEncryptedParameter(keys, NAME_DEFAULT_PASSWORD_ALLOWED);
            }
            else {
                value = getUnencryptedParameter(NAME_DEFAULT_PASSWORD_ALLOWED);
            }
            if (value != null) {
                policy.setIsDefaultPasswordAllowed(LowLevelStorage.entryValueToBoolean(value));
            }

            if (policyIsStoredEncrypted) {
                value = getEncryptedParameter(keys, NAME_MIN_LENGTH);
            }
            else {
                value = getUnencryptedParameter(NAME_MIN_LENGTH);
            }
            if (value != null) {
                // The long value is narrowed to int, so values beyond the int range are truncated.
                policy.setMinLength((int)LowLevelStorage.entryValueToLong(value));
            }

            if (policyIsStoredEncrypted) {
                value = getEncryptedParameter(keys, NAME_HAS_DIGITS);
            }
            else {
                value = getUnencryptedParameter(NAME_HAS_DIGITS);
            }
            if (value != null) {
                policy.setHasDigits(LowLevelStorage.entryValueToBoolean(value));
            }

            if (policyIsStoredEncrypted) {
                value = getEncryptedParameter(keys, NAME_HAS_UPPER);
            }
            else {
                value = getUnencryptedParameter(NAME_HAS_UPPER);
            }
            if (value != null) {
                policy.setHasUpper(LowLevelStorage.entryValueToBoolean(value));
            }

            if (policyIsStoredEncrypted) {
                value = getEncryptedParameter(keys, NAME_HAS_LOWER);
            }
            else {
                value = getUnencryptedParameter(NAME_HAS_LOWER);
            }
            if (value != null) {
                policy.setHasLower(LowLevelStorage.entryValueToBoolean(value));
            }

            if (policyIsStoredEncrypted) {
                value = getEncryptedParameter(keys, NAME_HAS_SPECIAL);
            }
            else {
                value = getUnencryptedParameter(NAME_HAS_SPECIAL);
            }
            if (value != null) {
                policy.setHasSpecial(LowLevelStorage.entryValueToBoolean(value));
            }

            if (policyIsStoredEncrypted) {
                value = getEncryptedParameter(keys, NAME_MIN_UNIQUE_CHARS);
            }
            else {
                value = getUnencryptedParameter(NAME_MIN_UNIQUE_CHARS);
            }
            if (value != null) {
                policy.setMinUniqueChars((int)LowLevelStorage.entryValueToLong(value));
            }

            // Policy parameter(s) that are always read unencrypted.
            value = getUnencryptedParameter(NAME_FINGERPRINT_ALLOWED);
            // FingerprintAllowed is read unencrypted even in the encrypted layout. Migration
            // removes any encrypted copy.
            if (value != null) {
                policy.setFingerprintEnabled(LowLevelStorage.entryValueToBoolean(value));
            }

            // Policy parameter(s) that are always stored encrypted.
            if (keys != null) {
                // Without keys, expiration days and lock timeout keep their defaults. Expiration
                // days are stored under the PasswordTimeout entry.
                policy.setExpirationDays((int)getPasswordTimeout(keys));
                policy.setLockTimeout((int)getLockTimeout(keys));
            }

            return policy;
        }
    }

    /**
     * Set the password policy of the data vault.
     *
     * @param keys The key-encryption keys. If null, parameters that are stored encrypted are not set.
     * @param policy The password policy.
     */
    void setPolicy(DataEntryEncryptionKeys keys, DataVault.DVPasswordPolicy policy) {
        // A null policy writes the defaults of a new DVPasswordPolicy rather than clearing the
        // entries.
        if (policy == null) {
            policy = new DataVault.DVPasswordPolicy();
        }

        // The retry limit is protected by the retry parameter keys.
        setRetryLimit(policy.getRetryLimit());

        // Writing this entry marks the policy as unencrypted. After any setPolicy call,
        // isPolicyStoredUnencrypted returns true.
        setUnencryptedParameter(NAME_DEFAULT_PASSWORD_ALLOWED, LowLevelStorage.booleanToEntryValue(policy.getIsDefaultPasswordAllowed()));
        setUnencryptedParameter(NAME_MIN_LENGTH, LowLevelStorage.longToEntryValue(policy.getMinLength()));
        setUnencryptedParameter(NAME_HAS_DIGITS, LowLevelStorage.booleanToEntryValue(policy.getHasDigits()));
        setUnencryptedParameter(NAME_HAS_UPPER, LowLevelStorage.booleanToEntryValue(policy.getHasUpper()));
        setUnencryptedParameter(NAME_HAS_LOWER, LowLevelStorage.booleanToEntryValue(policy.getHasLower()));
        setUnencryptedParameter(NAME_HAS_SPECIAL, LowLevelStorage.booleanToEntryValue(policy.getHasSpecial()));
        setUnencryptedParameter(NAME_MIN_UNIQUE_CHARS, LowLevelStorage.longToEntryValue(policy.getMinUniqueChars()));
        setUnencryptedParameter(NAME_FINGERPRINT_ALLOWED, LowLevelStorage.booleanToEntryValue(policy.getFingerprintEnabled()));

        // With null keys, the stored timeouts are left unchanged rather than cleared.
        if (keys != null) {
            setEncryptedParameter(keys, NAME_PASSWORD_TIMEOUT, LowLevelStorage.longToEntryValue(policy.getExpirationDays()));
            setLockTimeout(keys, policy.getLockTimeout());
        }
    }

    /**
     * Set up the meta information of a data vault, creating the salts and the IV if they are not
     * properly present.
     */
    void setup(char[] retryParameterPassword, EncryptionKeyDerivation preferredDerivation) {
        // New salts and IV are written only when the meta information is absent or was just
        // deleted as inconsistent. An intact vault keeps its salts, so existing keys still derive.
        if (!checkProperExistence()) {
            // Each salt is 32 random bytes (256 bits) from its own SecureRandom.
            final byte[] entryKeySalt = new byte[32];
            final SecureRandom secureRandom1 = new SecureRandom();
            secureRandom1.nextBytes(entryKeySalt);
            setEntryKeySalt(entryKeySalt);
            final byte[] entryValueSalt = new byte[32];
            final SecureRandom secureRandom2 = new SecureRandom();
            secureRandom2.nextBytes(entryValueSalt);
            setEntryValueSalt(entryValueSalt);
            // The IV used when encrypting the entry keys:
            setEntryKeyIv(encryptionLayer.entryKeyIv);
        }

        // Derive the keys that protect the retry parameters.
        retryParameterKeys = calculateRetryParameterKeys(retryParameterPassword, preferredDerivation);
    }

    /**
     * Retry parameters are moved first, then the parameters protected by the key-encryption keys.
     * Both steps need the current and the new credentials at the same time.
     */
    void reEncryptAll(DataEntryEncryptionKeys currentDataEntryKeys, DataEntryEncryptionKeys newDataEntryKeys, char[] retryParameterPassword, EncryptionKeyDerivation currentDerivation, EncryptionKeyDerivation newDerivation) {
        reEncryptRetryParameters(retryParameterPassword, currentDerivation, newDerivation);
        reEncryptRegularParameters(currentDataEntryKeys, newDataEntryKeys);
    }

    private byte[] getEntryKeyIv() {
        return getUnencryptedParameter(NAME_IV_KEY);
    }

    private void setEntryKeyIv(byte[] entryKeyIv) {
        setUnencryptedParameter(NAME_IV_KEY, entryKeyIv);
    }

    private long getPasswordTimeout(DataEntryEncryptionKeys keys) {
        byte[] value = getEncryptedParameter(keys, NAME_PASSWORD_TIMEOUT);
        return value != null ? LowLevelStorage.entryValueToLong(value) : DEFAULT_PASSWORD_TIMEOUT;
    }

    private void reEncryptRetryParameters(char[] retryParameterPassword, EncryptionKeyDerivation currentDerivation, EncryptionKeyDerivation newDerivation) {
        // Replace the retry parameter keys and reencrypt all retry parameters with the new keys.
        final DataEntryEncryptionKeys currentRetryParameterKeys = calculateRetryParameterKeys(retryParameterPassword, currentDerivation);
        // The keys for the current derivation must be derived before the field is replaced, or the
        // old entries could no longer be decrypted.
        retryParameterKeys = calculateRetryParameterKeys(retryParameterPassword, newDerivation);
        reEncryptConfigValue(NAME_RETRY_LIMIT, currentRetryParameterKeys, retryParameterKeys);
        reEncryptConfigValue(NAME_RETRY_COUNT, currentRetryParameterKeys, retryParameterKeys);
    }

    /**
     * Only entries readable with the current keys are moved. FingerprintAllowed is absent from
     * this list because it is read only unencrypted.
     */
    private void reEncryptRegularParameters(DataEntryEncryptionKeys currentDataEntryKeys, DataEntryEncryptionKeys newDataEntryKeys) {
        // Parameters that are always stored encrypted with the key-encryption keys
        reEncryptConfigValue(NAME_VERSION_NUMBER, currentDataEntryKeys, newDataEntryKeys);
        reEncryptConfigValue(NAME_LAST_UNLOCK_TIME, currentDataEntryKeys, newDataEntryKeys);
        reEncryptConfigValue(NAME_LAST_PASSWORD_RESET_TIME, currentDataEntryKeys, newDataEntryKeys);

        // Password policy parameters, which may still be stored encrypted
        reEncryptConfigValue(NAME_DEFAULT_PASSWORD_ALLOWED, currentDataEntryKeys, newDataEntryKeys);
        reEncryptConfigValue(NAME_MIN_LENGTH, currentDataEntryKeys, newDataEntryKeys);
        reEncryptConfigValue(NAME_HAS_DIGITS, currentDataEntryKeys, newDataEntryKeys);
        reEncryptConfigValue(NAME_HAS_UPPER, currentDataEntryKeys, newDataEntryKeys);
        reEncryptConfigValue(NAME_HAS_LOWER, currentDataEntryKeys, newDataEntryKeys);
        reEncryptConfigValue(NAME_HAS_SPECIAL, currentDataEntryKeys, newDataEntryKeys);
        reEncryptConfigValue(NAME_PASSWORD_TIMEOUT, currentDataEntryKeys, newDataEntryKeys);
        reEncryptConfigValue(NAME_MIN_UNIQUE_CHARS, currentDataEntryKeys, newDataEntryKeys);
        reEncryptConfigValue(NAME_LOCK_TIMEOUT, currentDataEntryKeys, newDataEntryKeys);
    }

    /**
     * Both slots of the key pair hold the same derived key. It is salted with the entry key salt,
     * so replacing that salt changes these keys.
     */
    private DataEntryEncryptionKeys calculateRetryParameterKeys(char[] retryParameterPassword, EncryptionKeyDerivation derivation) {
        final SecretKey retryEncryptionKey = derivation.derive(retryParameterPassword, getEntryKeySalt());
        return new DataEntryEncryptionKeys(retryEncryptionKey, retryEncryptionKey);
    }

    private byte[] getUnencryptedParameter(String entryKey) {
        // All meta parameters use type 1. The same name under another type is a different entry.
        return lowLevelStorage.loadEntry(entryKey, 1);
    }

    private void setUnencryptedParameter(String entryKey, byte[] value) {
        lowLevelStorage.saveEntry(entryKey, value, 1);
    }

    private byte[] getEncryptedParameter(DataEntryEncryptionKeys keys, String entryKey) {
        return encryptionLayer.loadAndDecryptEntry(keys, entryKey, 1);
    }

    private void setEncryptedParameter(DataEntryEncryptionKeys keys, String entryKey, byte[] value) {
        encryptionLayer.saveAndEncryptEntry(keys, entryKey, value, 1);
    }

    /**
     * An absent value is skipped, so no entry is created under the new keys. Between the removal
     * and the rewrite, the value exists only in memory.
     */
    private void reEncryptConfigValue(String configKey, DataEntryEncryptionKeys currentKeys, DataEntryEncryptionKeys newKeys) {
        final byte[] rawConfigValue = getEncryptedParameter(currentKeys, configKey);

        if (rawConfigValue != null) {
            // First remove the config value encrypted with the current keys.
            setEncryptedParameter(currentKeys, configKey, null);

            // Then write it encrypted with the new keys.
            setEncryptedParameter(newKeys, configKey, rawConfigValue);
        }
    }
}
