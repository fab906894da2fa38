/*
 * Wraps a low-level store so that both entry keys and entry values are stored encrypted. Keys are
 * encrypted with the key-encryption key and one IV held by this layer, so the same plaintext key
 * always gives the same ciphertext string. Because of this, loading and presence checks can find
 * an entry by encrypting the lookup key again instead of scanning. Values are encrypted with the
 * separate value key using the helper's internal-IV methods. entries() wraps the raw iterator so
 * that each entry is decrypted as it is read, and it keeps the iterator closeable when the storage
 * iterator is.
 */
package com.sybase.persistence;

import java.io.Closeable;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Iterator;

import javax.crypto.SecretKey;

/**
 * Provides an abstraction layer on top of low level storage that applies encryption of keys and values.
 */
final class EncryptionLayer {
    /**
     * Size in bytes of the random IV that is created when no entry-key IV is supplied.
     */
    private static final int ENTRY_KEY_IV_SIZE = 16;

    private final LowLevelStorage lowLevelStorage;
    final EncryptionHelper encryptionHelper;
    /**
     * Every entry key is encrypted with this one IV, so entries written under one IV can only be
     * located again with that same IV.
     */
    final byte[] entryKeyIv;

    /**
     * @param transformation  the transformation to be used for entry encryption
     * @param entryKeyIv      the value of the IV to use for entry key encryption. If this parameter is <code>null</code>, a new random IV
     *                        will be generated.
     * @param lowLevelStorage the storage holding the encrypted entries
     */
    EncryptionLayer(String transformation, byte[] entryKeyIv, LowLevelStorage lowLevelStorage) {
        this.lowLevelStorage = lowLevelStorage;
        encryptionHelper = new EncryptionHelper(transformation);
        // Only a null argument triggers generation; an array that is passed in is stored as given,
        // without a copy.
        if (entryKeyIv == null) {
            entryKeyIv = new byte[ENTRY_KEY_IV_SIZE];
            final SecureRandom random = new SecureRandom();
            random.nextBytes(entryKeyIv);
        }
        this.entryKeyIv = entryKeyIv;
    }

    final void saveAndEncryptEntry(DataEntryEncryptionKeys keys, String entryKey, byte[] entryValue, int type) {
        final String encryptedKey = encryptEntryKey(keys, entryKey);

        // A null value is stored as null without encryption, while the key is still encrypted.
        if (entryValue != null) {
            byte[] encryptedValue = encryptEntryValue(keys, entryValue);
            lowLevelStorage.saveEntry(encryptedKey, encryptedValue, type);
        } else {
            lowLevelStorage.saveEntry(encryptedKey, null, type);
        }
    }

    final byte[] loadAndDecryptEntry(DataEntryEncryptionKeys keys, String entryKey, int type) {
        final String encryptedKey = encryptEntryKey(keys, entryKey);
        final byte[] encryptedValue = lowLevelStorage.loadEntry(encryptedKey, type);

        // A missing entry returns null without any decryption being attempted.
        return (encryptedValue != null) ? decryptEntryValue(keys, encryptedValue) : null;
    }

    /**
     * Takes the bare key-encryption key because a presence check only needs the encrypted key; an
     * entry counts as present when the store returns a non-null value.
     */
    final boolean containsEntry(SecretKey keyOfEntryKeys, String entryKey, int type) {
        String encryptedKey = encryptEntryKey(keyOfEntryKeys, entryKey);
        return (lowLevelStorage.loadEntry(encryptedKey, type) != null);
    }

    final Iterator<DataEntry> entries(DataEntryEncryptionKeys keys, boolean keysOnly, boolean fetchEagerly) {
        final Iterator<DataEntry> iterator = lowLevelStorage.rawEntries(keysOnly, fetchEagerly);
        // Picks the closeable subclass only when the storage iterator implements Closeable, so
        // callers can test for Closeable on the result and release the underlying resource.
        return (iterator instanceof Closeable) ? new CloseableDecryptingDataEntryIterator(iterator, keys)
            : new DecryptingDataEntryIterator(iterator, keys);
    }

    private String encryptEntryKey(DataEntryEncryptionKeys keys, String entryKey) {
        return encryptEntryKey(keys.keyOfEntryKeys, entryKey);
    }

    private String encryptEntryKey(SecretKey keyOfEntryKeys, String entryKey) {
        return encryptionHelper.encryptWithExternalIv(keyOfEntryKeys, entryKeyIv, entryKey);
    }

    private String decryptEntryKey(DataEntryEncryptionKeys keys, String encryptedKey) {
        return encryptionHelper.decryptWithExternalIv(keys.keyOfEntryKeys, entryKeyIv, encryptedKey);
    }

    private byte[] encryptEntryValue(DataEntryEncryptionKeys keys, byte[] entryValue) {
        return encryptionHelper.encryptWithInternalIv(keys.keyOfEntryValues, entryValue);
    }

    private byte[] decryptEntryValue(DataEntryEncryptionKeys keys, byte[] encryptedValue) {
        return encryptionHelper.decryptWithInternalIv(keys.keyOfEntryValues, encryptedValue);
    }

    // the following nested classes are used in the implementation of entries()

    private class CloseableDecryptingDataEntryIterator extends DecryptingDataEntryIterator implements Closeable {
        private CloseableDecryptingDataEntryIterator(Iterator<DataEntry> iterator, DataEntryEncryptionKeys keys) {
            super(iterator, keys);
        }

        /**
         * Closing is delegated to the wrapped storage iterator, which the factory method has
         * already checked is Closeable.
         */
        @Override
        public void close() throws IOException {
            ((Closeable) iterator).close();
        }
    }

    private class DecryptingDataEntryIterator implements Iterator<DataEntry> {
        protected final Iterator<DataEntry> iterator;
        private final DataEntryEncryptionKeys keys;

        private DecryptingDataEntryIterator(Iterator<DataEntry> iterator, DataEntryEncryptionKeys keys) {
            this.iterator = iterator;
            this.keys = keys;
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public DataEntry next() {
            // Each call decrypts both the key and the value of the raw entry; the entry type is
            // copied over unchanged.
            final DataEntry dataEntry = iterator.next();
            final String rawEntryKey = decryptEntryKey(keys, dataEntry.key);
            final byte[] rawEntryValue = decryptEntryValue(keys, dataEntry.value);
            return new DataEntry(rawEntryKey, rawEntryValue, dataEntry.type);
        }
    }
}
