package com.sybase.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;

/**
 * The factory class for managing the password-protected <em>private</em> data vaults.
 */
public final class PrivateDataVault extends DataVault {

    /**
     * This message is thrown with code 0 whenever a public entry point runs before init has been
     * called.
     */
    private static final String ERR_MSG_CONTEXT_MISSING = "The context has not been specified. A call to 'PrivateDataVault.init()' is required before anything else. Did you forget to call it?";

    /**
     * The instance of the implementation of the database layer interface.
     */
    private static PrivateDataVaultDatabase privateDatabase;

    /**
     * A new vault is built with the caller's password. An existing vault is opened with none, and
     * its vaultShouldExist flag is set to true.
     */
    private static final DataVaultLifecycleManager<PrivateDataVault> LIFECYCLE_MANAGER = new DataVaultLifecycleManager<PrivateDataVault>() {
        @Override
        protected PrivateDataVault initializeNewVault(String dataVaultId, char[] password) {
            return new PrivateDataVault(dataVaultId, false, password);
        }

        @Override
        protected PrivateDataVault initializeExistingVault(String dataVaultId) {
            return new PrivateDataVault(dataVaultId, true, null);
        }
    };

    /**
     * Initialize the private data vault implementation with the necessary Android runtime context.
     *
     * <p>It must be invoked once before using any of the public interfaces of the {@link PrivateDataVault} class.</p>
     *
     * @param context The Android runtime context.
     */
    public static synchronized void init(Context context) {
        // Only the first call creates the database. Later calls, even with a different context,
        // are ignored.
        if (privateDatabase == null) {
            privateDatabase = new PrivateDataVaultDatabase(context);
        }
    }

    /**
     * See the matching method in {@link DataVault}.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static synchronized PrivateDataVault createVault(String dataVaultId, char[] password) {
        // A null id is rejected with code 4 before the context check, so it reports an invalid
        // parameter even before init.
        if (dataVaultId == null) {
            throw new DataVaultException("Invalid parameter", 4);
        }
        checkContext();
        return LIFECYCLE_MANAGER.createVault(dataVaultId, password);
    }

    /**
     * See the matching method in {@link DataVault}.
     *
     * @deprecated Replaced by {@link #createVault(String, char[])}; the salt is ignored.
     */
    @Deprecated
    @SuppressWarnings("UnusedDeclaration")
    public static PrivateDataVault createVault(String dataVaultId, String password, String salt) {
        // The salt argument is never used. A null password is passed on as a null char array, and
        // locking happens in the overload.
        return createVault(dataVaultId, password == null ? null : password.toCharArray());
    }

    /**
     * See the matching method in {@link DataVault}.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static synchronized PrivateDataVault getVault(String dataVaultId) {
        if (dataVaultId == null) {
            throw new DataVaultException("Invalid parameter", 4);
        }
        checkContext();
        return LIFECYCLE_MANAGER.getVault(dataVaultId);
    }

    /**
     * See the matching method in {@link DataVault}.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static synchronized void deleteVault(String dataVaultId) {
        if (dataVaultId == null) {
            throw new DataVaultException("Invalid parameter", 4);
        }
        checkContext();
        LIFECYCLE_MANAGER.deleteVault(dataVaultId);
    }

    /**
     * See the matching method in {@link DataVault}.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static synchronized boolean vaultExists(String dataVaultId) {
        if (dataVaultId == null) {
            throw new DataVaultException("Invalid parameter", 4);
        }
        checkContext();
        return LIFECYCLE_MANAGER.vaultExists(dataVaultId);
    }

    /**
     * Every public entry point calls this before constructing a vault, which keeps the constructor
     * from reaching a null privateDatabase.
     */
    private static void checkContext() {
        if (privateDatabase == null) {
            throw new DataVaultException(ERR_MSG_CONTEXT_MISSING, 0);
        }
    }

    private PrivateDataVault(String id, boolean vaultShouldExist, char[] charPwd) {
        // The two derivations differ only in iteration count, 1000 versus 10000. Both use PBKDF2
        // with HMAC-SHA1 and produce 256-bit AES keys.
        super(
                id,
                vaultShouldExist,
                charPwd,
                new PrivateDataVaultLegacy(id, privateDatabase.createLegacyDao()),
                "AES/CBC/PKCS5Padding",
                new PrivateLowLevelStorage(id, privateDatabase.createCurrentDao()),
                new EncryptionKeyDerivation("PBKDF2WithHmacSHA1", 1000, 256, "AES"),
                new EncryptionKeyDerivation("PBKDF2WithHmacSHA1", 10000, 256, "AES")
        );
    }

    @Override
    DataVaultLifecycleManager<?> getLifecycleManager() {
        return LIFECYCLE_MANAGER;
    }

    private static final class PrivateLowLevelStorage extends LowLevelTransactionalStorage {
        private final String id;

        private final PrivateDataVaultDao dao;

        /**
         * Initialize the instance with the vault ID and the DAO object.
         *
         * @param id  The ID of the vault.
         * @param dao An instance of the class implementing the interface PrivateDataVaultDao.
         */
        private PrivateLowLevelStorage(String id, PrivateDataVaultDao dao) {
            this.id = id;
            this.dao = dao;
        }

        @Override
        void begin() {
            // This maps directly onto an SQLite transaction on the DAO's database.
            dao.getDb().beginTransaction();
        }

        @Override
        void commit() {
            final SQLiteDatabase db = dao.getDb();
            // endTransaction commits only because setTransactionSuccessful was called first.
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        @Override
        void rollback() {
            // Calling endTransaction without setTransactionSuccessful makes SQLite roll the
            // transaction back.
            dao.getDb().endTransaction();
        }

        @Override
        void saveEntry(String name, byte[] value, int type) {
            // This is an upsert: the row is inserted only when the update touched no rows. A null
            // value deletes the entry instead.
            if (value != null) {
                if (dao.updateEntry(id, name, value, type) == 0) {
                    dao.insertEntry(id, name, value, type);
                }
            }
            else {
                dao.deleteEntry(id, name, type);
            }
        }

        @Override
        byte[] loadEntry(String name, int type) {
            return dao.queryEntry(id, name, type);
        }

        @Override
        void delete() {
            // All rows under this vault's id are removed, meta information included.
            dao.deleteAll(id);
        }

        @Override
        protected Iterator<DataEntry> rawEntries(boolean keysOnly, boolean fetchEagerly) {
            // The returned iterator wraps a live cursor. Callers close it when it is Closeable, as
            // checkProperExistence does.
            return DataEntryIterator.getRawEntriesFromCursor(dao.queryAllDataEntries(id), keysOnly, fetchEagerly);
        }
    }
}
