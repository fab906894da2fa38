package com.sybase.persistence;

import android.database.Cursor;

/**
 * Subclass of the legacy DataVault which uses SQLite for low level storage.
 *
 */
final class PrivateDataVaultLegacy extends DataVaultLegacy {

    /** The private DataVault DAO */
    private final PrivateDataVaultDao dao;

    /**
     * Creates a new DataVault with the given ID
     *
     * @param id The ID of the DataVault
     * @param dao The private DataVault DAO
     */
    PrivateDataVaultLegacy(String id, PrivateDataVaultDao dao) {
        super(id, new PrivateLegacyLowLevelStorage(id, dao));
        this.dao = dao;
    }

    /**
     * Binds one vault ID to the DAO so the legacy code passes only entry names. Config entries are
     * always stored with the flag set to 1.
     */
    private static final class PrivateLegacyLowLevelStorage implements LegacyLowLevelStorage {

        /** The ID of the DataVault */
        private final String id;

        /** The private DataVault DAO */
        private final PrivateDataVaultDao dao;

        /**
         * Creates low level storage
         *
         * @param id the ID of the DataVault
         * @param dao the private DataVault DAO
         */
        public PrivateLegacyLowLevelStorage(String id, PrivateDataVaultDao dao) {
            this.id = id;
            this.dao = dao;
        }

        /** {@inheritDoc} */
        @Override
        public boolean exists() {
            return dao.exists(id);
        }

        /** {@inheritDoc} */
        @Override
        public void saveConfigEntry(String configName, byte[] serializedData) {
            // Update first and insert only when no row matched, so each config name keeps one row
            // per vault.
            if (dao.updateEntry(id, configName, serializedData, 1) == 0) {
                dao.insertEntry(id, configName, serializedData, 1);
            }
        }

        /** {@inheritDoc} */
        @Override
        public byte[] loadConfigEntry(String configName) {
            return dao.queryEntry(id, configName, 1);
        }

        /** {@inheritDoc} */
        @Override
        public Cursor allDataEntries() {
            return dao.queryAllDataEntries(id);
        }

        /** {@inheritDoc} */
        @Override
        public void delete() {
            dao.deleteAll(id);
        }

    }

}
