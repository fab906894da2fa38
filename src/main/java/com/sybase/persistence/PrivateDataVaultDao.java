package com.sybase.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Package scoped class handling private DataVault persistence
 *
 */
final class PrivateDataVaultDao {

    /**
     * Shared filter for one entry. The placeholders bind in this order: vault ID, item key, then
     * the config flag as a decimal string.
     */
    private static final String ENTRY_FILTER = "vault_id = ? and item_key = ? and is_config = ?";

    private static final String ERR_MSG_INSERT_ROW_FAILED = "Error inserting row into DB";

    /** The private DataVault database */
    private final SQLiteDatabase db;

    /** The name of the private DataVault table */
    private final String tableName;

    /**
     * Creates a new DAO using the given database access object
     *
     * @param db the database
     * @param tableName the name of the DataVault table
     */
    PrivateDataVaultDao(SQLiteDatabase db, String tableName) {
        this.db = db;
        this.tableName = tableName;
    }

    /**
     * Returns the private DataVault database access object
     *
     * @return database access object
     */
    SQLiteDatabase getDb() {
        return db;
    }

    /**
     * Checks if a private DataVault with the given ID exists
     *
     * @param dataVaultId The ID
     * @return if a DataVault with the given ID exists
     */
    boolean exists(String dataVaultId) {
        // The table may not have been created yet. Checking sqlite_master first makes exists
        // return false instead of running the query below on a missing table.
        Cursor curs = db.rawQuery(
            "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] {tableName});
        try {
            if (!curs.moveToFirst()) {
                return false;
            }
        } finally {
            curs.close();
        }

        // Any single row with this vault ID counts as the vault existing, so a vault with no rows
        // is reported as absent.
        curs = db.query(tableName, new String[] { "vault_id" }, "vault_id = ? ",
                new String[] { dataVaultId }, null, null, null);
        try {
            return curs.moveToFirst();
        } finally {
            curs.close();
        }
    }

    /**
     * Loads an entry with the specified data vault ID and item key
     *
     * @param id the ID of the DataVault
     * @param key the entry key
     * @param isConfig whether item is a config entry
     * @return the value of the entry or <code>null</code> if not found
     */
    byte[] queryEntry(String id, String key, int isConfig) {
        byte[] result = null;

        // If more than one row matches, only the value of the first one is returned.
        Cursor cursor = db.query(tableName, new String[] { "item_value" }, ENTRY_FILTER, new String[] {
                id, key, Integer.toString(isConfig) }, null, null, null);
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
     * Retrieve a cursor with all entries of a DataVault that are not configs.
     *
     * @param id The DataVault ID
     * @return The result cursor providing access to the data entries of the private DataVault with the given ID.
     */
    Cursor queryAllDataEntries(String id) {
        // Every row whose flag is not 1 counts as a data entry. The caller owns the returned
        // cursor and must close it.
        return db.query(tableName, new String[] { "item_key", "item_value",
                "is_config" }, "vault_id = ? and " +
                "is_config <> 1", new String[] { id }, null, null, null);
    }

    /**
     * Drops the DataVault with the given ID from the repository.
     *
     * @param id The ID of the DataVault
     */
    void deleteAll(String id) {
        // The exists check also covers the table not existing, so delete is never run against a
        // missing table.
        if (exists(id)) {
            db.delete(tableName, "vault_id = ?", new String[] { id });
        }
    }

    /**
     * Updates an entry in the repository.
     *
     * @param id The ID of the DataVault
     * @param key The key
     * @param value The new value
     * @param isConfig Whether item is a config entry
     * @return The number of affected rows
     */
    int updateEntry(String id, String key, byte[] value, int isConfig) {
        // Only the value column is changed. A result of 0 means no row matched, and callers use
        // that to fall back to an insert.
        ContentValues cv = new ContentValues();
        cv.put("item_value", value);
        return db.update(tableName, cv, ENTRY_FILTER, new String[] { id, key, Integer.toString(isConfig) });
    }

    /**
     * Deletes an entry from the repository.
     *
     * @param id The ID of the DataVault
     * @param key The key
     * @param isConfig Whether item is a config entry
     * @return The number of affected rows
     */
    int deleteEntry(String id, String key, int isConfig) {
        return db.delete(tableName, ENTRY_FILTER, new String[] { id, key, Integer.toString(isConfig) });
    }

    /**
     * Adds an entry to the repository.
     *
     * @param id The ID of the DataVault
     * @param key The key
     * @param value The value
     * @param isConfig Whether item is a config entry
     */
    void insertEntry(String id, String key, byte[] value, int isConfig) {
        ContentValues cv = new ContentValues();
        cv.put("vault_id", id);
        cv.put("item_key", key);
        cv.put("item_value", value);
        cv.put("is_config", isConfig);
        try {
            // Failure can show up either as an SQLException or as a -1 result. Both become the
            // same DataVaultException with code 7, so callers handle a single failure type.
            if (db.insertOrThrow(tableName, null, cv) == -1) {
                throw new DataVaultException(ERR_MSG_INSERT_ROW_FAILED, 7);
            }
        } catch (SQLException e) {
            throw new DataVaultException(ERR_MSG_INSERT_ROW_FAILED, 7, e);
        }
    }

}
