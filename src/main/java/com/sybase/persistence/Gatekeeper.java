/*
 * Controls unlocking of a data vault. It derives a key for entry keys and a key for entry values
 * from a password, using either the preferred derivation or one of the additional ones. A
 * candidate is accepted when the meta information's version number can be read with its entry key.
 * beginUnlock chooses the derivation from the stored fingerprint, or by trial when none is stored,
 * and returns an UnlockProcess on success. On failure it returns null and counts the attempt,
 * deleting the vault once the retry limit is passed. complete() then checks the password policy,
 * resets the retry count and installs the keys. lock() and checkLockTimeout() clear them again.
 */
package com.sybase.persistence;

import android.util.Log;

import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * This class handles the process of data vaults unlocking and/or key derivation.
 */
final class Gatekeeper {

    private static final String ERR_MSG_PASSWORD_EXPIRED = "Password has expired.";
    private static final String ERR_MSG_USED_DERIVATION_UNKNOWN = "The method using which the encryption keys were computed for this data vault are not known. This can happen in case the data vault is corrupted or the library is malfunctioning.";
    private final MetaInformation metaInformation;
    private final EncryptionKeyDerivation preferredDerivation;
    private final EncryptionKeyDerivation[] additionalDerivations;
    private final String dataVaultId;
    private final DataVaultLifecycleManager<?> lifecycleManager;
    /**
     * Non-null only while the vault is unlocked; a null value means locked.
     */
    private DataEntryEncryptionKeys keys;

    Gatekeeper(String dataVaultId, DataVaultLifecycleManager<?> lifecycleManager, MetaInformation metaInformation,
               EncryptionKeyDerivation preferredDerivation, EncryptionKeyDerivation... additionalDerivations) {
        this.dataVaultId = dataVaultId;
        this.lifecycleManager = lifecycleManager;
        this.metaInformation = metaInformation;
        this.preferredDerivation = preferredDerivation;
        // An empty varargs array is stored as null, so the loops below only need a null check.
        this.additionalDerivations = ((additionalDerivations == null) || (additionalDerivations.length <= 0)) ? null : additionalDerivations;
    }

    final void unlockDirectly(char[] password) {
        // Skips validation and leaves the retry count untouched; the resulting keys are installed
        // even if they cannot read the vault.
        this.keys = createKeys(password, preferredDerivation, false);
    }

    final UnlockProcess beginUnlock(char[] password) {
        DataEntryEncryptionKeys keys;
        final byte[] fpFromStore = metaInformation.getPreferredDerivationFingerprint();
        // With no stored fingerprint, the preferred derivation is tried first and then each
        // additional one in order. When an additional one succeeds, unvalidated preferred keys are
        // derived as well, so the caller can see that the two sets differ.
        if (fpFromStore == null) {
            keys = createKeys(password, preferredDerivation, true);
            if (keys != null) {
                return new UnlockProcess(keys, preferredDerivation, keys, password);
            } else {
                if (additionalDerivations != null) {
                    for (EncryptionKeyDerivation derivation : additionalDerivations) {
                        keys = createKeys(password, derivation, true);
                        if (keys != null) {
                            return new UnlockProcess(keys, derivation, createKeys(password, preferredDerivation, false), password);
                        }
                    }
                }
            }
        } else {
            EncryptionKeyDerivation usedDerivation = null;

            // A stored fingerprint selects exactly one derivation, and only that one is tried with
            // the password.
            if (!Arrays.equals(fpFromStore, preferredDerivation.fingerprint())) {
                if (additionalDerivations != null) {
                    for (EncryptionKeyDerivation derivation : additionalDerivations) {
                        if (Arrays.equals(fpFromStore, derivation.fingerprint())) {
                            usedDerivation = derivation;
                            break;
                        }
                    }
                }
            } else {
                usedDerivation = preferredDerivation;
            }

            if (usedDerivation == null) {
                // A fingerprint that matches no configured derivation throws before the retry
                // count is changed.
                throw new DataVaultException(ERR_MSG_USED_DERIVATION_UNKNOWN, 0);
            }

            keys = createKeys(password, usedDerivation, true);
            if (keys != null) {
                // The same object is reused when the preferred derivation is the one used, because
                // isEncryptedWithPreferredKeys compares by identity.
                final DataEntryEncryptionKeys preferredKeys = (preferredDerivation.equals(usedDerivation) ? keys : createKeys(password, preferredDerivation, false));
                return new UnlockProcess(keys, usedDerivation, preferredKeys, password);
            }
        }

        // Every failed attempt reaches this point. For example, with a limit of 3 and a stored
        // count of 3, the new count 4 is greater than 3 and the vault is deleted. A limit of 0 or
        // less disables deletion.
        long retryCount = metaInformation.getRetryCount() + 1;
        metaInformation.setRetryCount(retryCount);
        long retryLimit = metaInformation.getRetryLimit();
        if ((retryLimit > 0) && (retryCount > retryLimit)) {
            Log.w("DataVault", "Destroying data vault due to too many failed unlock attempts.");

            lifecycleManager.deleteVault(dataVaultId);

            throw new DataVaultException("Vault deleted", 3);
        }

        return null;
    }

    final void lock() {
        keys = null;
    }

    final DataEntryEncryptionKeys getKeys() {
        return keys;
    }

    final void checkLockTimeout() {
        if (keys != null) {
            // The timeout is in seconds and 0 disables it. For example, with a timeout of 300 and
            // a last unlock 301000 ms ago, 301000 > 300000 and the vault locks. A last unlock time
            // in the future also locks.
            long timeout = metaInformation.getLockTimeout(keys);
            if (timeout != 0) {
                long lastUnlockTime = metaInformation.getLastUnlockTime(keys);
                long now = System.currentTimeMillis();
                if ((lastUnlockTime > now) || ((now - lastUnlockTime) > (timeout * 1000))) {
                    lock();
                }
            }
        }
    }

    final boolean canBeOpenedWithDefaultPassword() {
        boolean openable = true;

        // run a probe of the data vault's readability using the default password (no password) to find out if
        // it allows access without asking for a password
        byte[] entryKeySalt = metaInformation.getEntryKeySalt();
        // Probes with a null password, so derive() uses the salt as the password, and then tries
        // each additional derivation in the same way.
        SecretKey probeKey = preferredDerivation.derive(null, entryKeySalt);
        if (!metaInformation.isVersionNumberReadable(probeKey)) {
            openable = false;
            if (additionalDerivations != null) {
                for (EncryptionKeyDerivation derivation : additionalDerivations) {
                    probeKey = derivation.derive(null, entryKeySalt);
                    if (metaInformation.isVersionNumberReadable(probeKey)) {
                        openable = true;
                        break;
                    }
                }
            }
        }

        return openable;
    }

    /**
     * With validate false, keys are always returned. With validate true, only the entry key is
     * checked, and the value key is derived only after that check passes.
     */
    private DataEntryEncryptionKeys createKeys(char[] password, EncryptionKeyDerivation derivation, boolean validate) {
        final byte[] entryKeySalt = metaInformation.getEntryKeySalt();
        final SecretKey keyOfEntryKeys = derivation.derive(password, entryKeySalt);
        final DataEntryEncryptionKeys retval;
        if (validate && !metaInformation.isVersionNumberReadable(keyOfEntryKeys)) {
            retval = null;
        } else {
            final byte[] entryValueSalt = metaInformation.getEntryValueSalt();
            final SecretKey keyOfEntryValues = derivation.derive(password, entryValueSalt);
            retval = new DataEntryEncryptionKeys(keyOfEntryKeys, keyOfEntryValues);
        }
        return retval;
    }

    /**
     * Holds the result of a successful beginUnlock until complete() is called; the keys are
     * installed in the Gatekeeper only by complete().
     */
    final class UnlockProcess {
        final DataEntryEncryptionKeys successfulKeys;
        final EncryptionKeyDerivation successfulDerivation;
        final DataEntryEncryptionKeys preferredKeys;

        private final char[] password;

        private UnlockProcess(DataEntryEncryptionKeys successfulKeys, EncryptionKeyDerivation successfulDerivation,
                              DataEntryEncryptionKeys preferredKeys, char[] password) {
            this.successfulKeys = successfulKeys;
            this.successfulDerivation = successfulDerivation;
            this.preferredKeys = preferredKeys;
            this.password = password;
        }

        boolean isEncryptedWithPreferredKeys() {
            // True when the successful keys are the preferred ones, which beginUnlock signals by
            // passing the same object twice.
            return successfulKeys == preferredKeys;
        }

        void complete(boolean validatePassword, boolean usePreferredKeys) {
            try {
                // Policy and expiry checks run only when asked for and when a password was given;
                // a failure here throws before the retry count or keys change.
                if (validatePassword && (password != null)) {
                    final DataVault.DVPasswordPolicy policy = metaInformation.getPolicy(successfulKeys);
                    // The 24L forces long arithmetic; for example, 90 days gives 90 × 86400000 =
                    // 7776000000 ms, and 0 days disables the expiry check.
                    final long expirationInMillis = (policy.getExpirationDays() * 24L * 60 * 60 * 1000);
                    final long now = System.currentTimeMillis();
                    if ((expirationInMillis != 0) && ((now - metaInformation.getLastPasswordResetTime(successfulKeys)) > expirationInMillis)) {
                        throw new DataVaultException(ERR_MSG_PASSWORD_EXPIRED, 57, policy);
                    }
                    policy.validatePassword(password);
                }

                metaInformation.setRetryCount(0);
                // The unlock time is recorded under whichever keys the caller chooses, but the
                // keys installed below are always the preferred ones.
                metaInformation.setLastUnlockTime(usePreferredKeys ? preferredKeys : successfulKeys, System.currentTimeMillis());

                keys = preferredKeys;
            } finally {
                // Runs even when a check throws, and zeroes the very array that was passed to
                // beginUnlock, so the caller's password is wiped.
                if (password != null) {
                    Arrays.fill(password, (char) 0);
                }
            }
        }
    }
}
