package com.sybase.persistence;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import java.util.Iterator;

/**
 * A <code>SharedDataVault</code> provides access to a set of encrypted entries that are stored through
 * a content provider, so that the repository can be shared across different applications on the device.
 *
 */
public final class SharedDataVault extends DataVault {

    /** Error message */
    private static final String ERR_MSG_CONTENT_PROVIDER_NOT_INSTALLED = "Content provider not installed";

    /** Error message if context is missing */
    private static final String ERR_MSG_CONTEXT_MISSING = "The context has not been specified. A call to '"
            + "SharedDataVault"
            + ".init()' is required before anything else. Did you forget to call it?";

    /**
     * The <code>ContentResolver</code> for working with the content provider. It must be initialized first with a
     * call to the {@link SharedDataVault#init(Context)} method.
     */
    private static ContentResolver contentResolver;

    /**
     * One manager serves every shared vault. New vaults are built with the password; existing
     * vaults are opened with a null password.
     */
    private static final DataVaultLifecycleManager<SharedDataVault> LIFECYCLE_MANAGER
        = new DataVaultLifecycleManager<SharedDataVault>() {
            @Override
            protected SharedDataVault initializeNewVault(String id, char[] password) {
                return new SharedDataVault(id, false, password);
            }
            @Override
            protected SharedDataVault initializeExistingVault(String id) {
                return new SharedDataVault(id, true, null);
            }
            };

    /** The base URI for shared DataVaults (without a DataVaultID specified) */
    private static final Uri SHARED_DATAVAULT_CONTENT_URI_BASE
        = Uri.parse("content://com.sybase.dataprovider.datavaultprovider");

    /**
     * Initializes the <code>SharedDataVault</code> API with the device's current application context. Before this method
     * is called, no other actions can be taken with the class.
     *
     * @param context The current application context
     */
    public static synchronized void init(Context context) {
        // Only the first successful call has any effect. Later calls keep the first resolver, even
        // if they pass a different context.
        if (contentResolver == null) {

            try {
                // Fails early with code 100 when the provider package is not installed. The
                // resolver then stays null, so init can be called again later.
                context.getPackageManager().getPackageInfo("com.sybase.dataprovider", 0);
            } catch (PackageManager.NameNotFoundException e) {
                throw new DataVaultException(
                        ERR_MSG_CONTENT_PROVIDER_NOT_INSTALLED,
                        100);
            }

            contentResolver = context.getContentResolver();
        }
    }

    /**
     * Creates a new DataVault with the given ID
     *
     * @param id the identifier of the data vault
     * @param password the password to use
     * @return the new DataVault
     */
    public static synchronized SharedDataVault createVault(String id, char[] password) {
        // A null ID is rejected with code 4 before the resolver check, so this happens even if
        // init has not run.
        if (id == null) {
            throw new DataVaultException("Invalid parameter", 4);
        }

        checkContentResolver();
        return LIFECYCLE_MANAGER.createVault(id, password);
    }

    /**
     * @deprecated
     * Use the {@link #createVault(String, char[])} method instead.
     */
    @Deprecated
    public static SharedDataVault createVault(String id, String password, String salt) {
        // The salt is ignored, and a null password is passed on as null.
        return createVault(id, password != null ? password.toCharArray() : null);
    }

    /**
     * Obtains a <code>SharedDataVault</code> for the given ID.
     *
     * @param id The ID of the SharedDataVault. It must be a non-null <code>String</code> value.
     * @return A <code>SharedDataVault</code> object.
     * @throws DataVaultException if the {@link #init(Context)} has not been called, or if another problem occurs.
     */
    public static synchronized SharedDataVault getVault(String id) {
        if (id == null) {
            throw new DataVaultException("Invalid parameter", 4);
        }
        checkContentResolver();
        return LIFECYCLE_MANAGER.getVault(id);
    }

    /**
     * Deletes the DataVault with the given ID.
     *
     * @param id The ID of the DataVault.
     * @throws DataVaultException if the {@link #init(Context)} has not been called, or if another problem occurs.
     */
    public static synchronized void deleteVault(String id) {
        if (id == null) {
            throw new DataVaultException("Invalid parameter", 4);
        }
        checkContentResolver();
        LIFECYCLE_MANAGER.deleteVault(id);
    }

    /**
     * Determines whether the DataVault with the given ID exists.
     *
     * @param id The ID of the DataVault.
     * @return <code>true</code> if the DataVault exists or <code>false</code> otherwise.
     * @throws DataVaultException if the {@link #init(Context)} has not been called, or if another problem occurs.
     */
    public static synchronized boolean vaultExists(String id) {
        if (id == null) {
            throw new DataVaultException("Invalid parameter", 4);
        }
        checkContentResolver();
        return LIFECYCLE_MANAGER.vaultExists(id);
    }

    /**
     * Verifies if a {@link ContentResolver} instance has been initialized with a call to
     * {@link SharedDataVault#init(Context)} method.
     */
    private static void checkContentResolver() {
        if (contentResolver == null) {
            throw new DataVaultException(ERR_MSG_CONTEXT_MISSING, 0);
        }
    }

    /**
     * A null segment returns the base URI unchanged. For example, "v2" gives the base URI followed
     * by /v2.
     */
    static Uri getDataProviderUri(String v) {
        // content://com.sybase.dataprovider.datavaultprovider/<v>
        return (v != null ? SHARED_DATAVAULT_CONTENT_URI_BASE.buildUpon().appendPath(v).build()
                : SHARED_DATAVAULT_CONTENT_URI_BASE);
    }

    /**
     * A null value deletes the entry. Otherwise the method updates first and inserts only when no
     * row was updated.
     */
    static void saveEntry(Uri contentUri, ContentResolver resolver,
            String id, String entryKey, byte[] entryValue, int isConfig) {
        if (entryValue == null) {
            resolver.delete(contentUri,
                    "vault_id = ? and item_key = ? and "
                    + "is_config = ?",
                    new String[] { id, entryKey, Integer.toString(isConfig) });
        } else {
            ContentValues cv = new ContentValues();
            cv.put("item_value", entryValue);
            if (resolver.update(contentUri, cv,
                    "vault_id = ? and item_key = ? and "
                    + "is_config = ?",
                    new String[] { id, entryKey, Integer.toString(isConfig) }) == 0) {
                // The ContentValues already holding the value are reused, with the key columns
                // added for the insert.
                cv.put("vault_id", id);
                cv.put("item_key", entryKey);
                cv.put("is_config", isConfig);
                Uri result = resolver.insert(contentUri, cv);
                // parseId reads the last path segment of the returned URI. A -1 there is treated
                // as a failed insert.
                if (ContentUris.parseId(result) == -1) {
                    throw new DataVaultException("Error inserting row into DB",
                            7);
                }
            }
        }
    }

    static byte[] loadEntry(Uri contentUri, ContentResolver resolver, String id, String entryKey, int isConfig) {
        byte[] result = null;

        // is_config is requested, but only column 0 is read. When several rows match, the first
        // one wins.
        Cursor cursor = resolver.query(contentUri, new String[]
                        { "item_value",
                        "is_config" },
                    "vault_id = ? and item_key = ? and "
            + "is_config = ?",
                    new String[] { id, entryKey, Integer.toString(isConfig) },
                    null);
        try {
            if (cursor.moveToFirst()) {
                result = cursor.getBlob(0);
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Rows whose flag is not 1 are data entries. The caller must close the returned cursor.
     */
    static Cursor getDataEntries(Uri contentUri, ContentResolver resolver, String id) {
        return resolver.query(contentUri, new String[] { "item_key", "item_value",
                "is_config" }, "vault_id = ? and " +
            "is_config <> 1", new String[] { id }, null);
    }

    static void deleteSharedDataVault(Uri contentUri,
            ContentResolver contentResolver, String id) {
        contentResolver.delete(contentUri, "vault_id = ?", new String[] { id });
    }

    /**
     * The resolver comes from the static field, so init must already have run; the public
     * factories check this first. The two derivations differ only in iteration count, 1000 against
     * 10000, and both yield 256-bit AES keys.
     */
    private SharedDataVault(String id, boolean exists, char[] password) {
        super(id, exists, password, new SharedDataVaultLegacy(id, contentResolver),
                "AES/CBC/PKCS5Padding", new SharedLowLevelStorage(id, contentResolver),
                new EncryptionKeyDerivation("PBKDF2WithHmacSHA1", 1000, 256, "AES"),
                new EncryptionKeyDerivation("PBKDF2WithHmacSHA1", 10000, 256, "AES"));
    }

    @Override
    DataVaultLifecycleManager<?> getLifecycleManager() {
        return LIFECYCLE_MANAGER;
    }

    private static final class SharedLowLevelStorage extends LowLevelStorage {

        /**
         * Current-format entries live under the base URI plus /v2, kept apart from legacy entries
         * at the base URI itself.
         */
        private static final Uri DATA_VAULT_CONTENT_URI = getDataProviderUri("v2");

        /** The ID of the DataVault */
        private final String id;

        /** The <code>ContentResolver</code> for working with the content provider */
        private final ContentResolver contentResolver;

        /**
         * Creates a new SharedLowLevelStorage object, encapsulating every
         * access to actual data storage of this {@link SharedDataVault}.
         *
         * @param id the identifier of the data vault this SharedLowLevelStorage
         *           is handling storage access for
         * @param contentResolver the <code>ContentResolver</code> for working with the content provider
         */
        protected SharedLowLevelStorage(String id,
                ContentResolver contentResolver) {
            this.id = id;
            this.contentResolver = contentResolver;
        }

        @Override
        void saveEntry(String entryKey, byte[] entryValue, int isConfig) {
            SharedDataVault.saveEntry(DATA_VAULT_CONTENT_URI,
                    contentResolver, id, entryKey, entryValue, isConfig);
        }

        @Override
        byte[] loadEntry(String entryKey, int isConfig) {
            return SharedDataVault.loadEntry(DATA_VAULT_CONTENT_URI,
                    contentResolver, id, entryKey, isConfig);
        }

        @Override
        void delete() {
            SharedDataVault.deleteSharedDataVault(DATA_VAULT_CONTENT_URI,
                    contentResolver, id);
        }

        /**
         * The provider cursor is passed to the iterator and is not closed here.
         */
        @Override
        protected Iterator<DataEntry> rawEntries(boolean keysOnly,
                boolean fetchEagerly) {
            return DataEntryIterator.getRawEntriesFromCursor(
                getDataEntries(DATA_VAULT_CONTENT_URI, contentResolver, id),
                keysOnly,
                fetchEagerly);
        }

    }

}
