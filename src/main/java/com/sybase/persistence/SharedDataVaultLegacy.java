package com.sybase.persistence;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Subclass of the legacy DataVault which uses a content provider for low level storage.
 *
 */
final class SharedDataVaultLegacy extends DataVaultLegacy {

    /** The <code>ContentResolver</code> for working with the content provider */
    private final ContentResolver contentResolver;

    /**
     * Creates a new DataVault with the given ID
     *
     * @param id The ID of the DataVault
     * @param contentResolver The content resolver
     */
    SharedDataVaultLegacy(String id, ContentResolver contentResolver) {
        super(id, new SharedLegacyLowLevelStorage(id, contentResolver));
        this.contentResolver = contentResolver;
    }

    /**
     * Uses the same provider as SharedDataVault but addresses the legacy URI. Config entries carry
     * the flag value 1.
     */
    private static final class SharedLegacyLowLevelStorage implements LegacyLowLevelStorage {

        /**
         * Legacy entries use the base URI with no version segment, unlike current entries under
         * /v2.
         */
        private static final Uri DATA_VAULT_CONTENT_URI = SharedDataVault.getDataProviderUri(null);

        /**
         * Existence is asked through getType on the base URI plus /existence/<id>, not through a
         * query.
         */
        private static final Uri DATA_VAULT_EXISTS_URI
            = DATA_VAULT_CONTENT_URI.buildUpon().appendPath("existence").build();

        /** The ID of the DataVault */
        private final String id;

        /** The <code>ContentResolver</code> for working with the content provider */
        private final ContentResolver contentResolver;

        private SharedLegacyLowLevelStorage(String id, ContentResolver contentResolver) {
            this.id = id;
            this.contentResolver = contentResolver;
        }

        /** {@inheritDoc} */
        @Override
        public boolean exists() {
            Uri uri = DATA_VAULT_EXISTS_URI.buildUpon().appendPath(id).build();
            String type = contentResolver.getType(uri);
            // Only a type string whose first character is '1' means the vault exists. A null or
            // empty type means it does not.
            return type != null && type.length() > 0 && type.charAt(0) == '1';
        }

        /** {@inheritDoc} */
        @Override
        public void saveConfigEntry(String configName, byte[] serializedData) {
            // Passing null serializedData deletes the config entry, because saveEntry treats a
            // null value as a delete.
            SharedDataVault.saveEntry(DATA_VAULT_CONTENT_URI,
                contentResolver, id, configName, serializedData, 1);
        }

        /** {@inheritDoc} */
        @Override
        public byte[] loadConfigEntry(String configName) {
            return SharedDataVault.loadEntry(DATA_VAULT_CONTENT_URI,
                    contentResolver, id, configName, 1);
        }

        /** {@inheritDoc} */
        @Override
        public Cursor allDataEntries() {
            return SharedDataVault.getDataEntries(DATA_VAULT_CONTENT_URI,
                contentResolver, id);
        }

        /** {@inheritDoc} */
        @Override
        public void delete() {
            SharedDataVault.deleteSharedDataVault(DATA_VAULT_CONTENT_URI,
                contentResolver, id);
        }

    }

}
