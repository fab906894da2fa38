/*
 * Stores Serializable values under string keys as Java-serialized blobs, one row per key in a
 * SQLite table. newInstance opens the database and makes the table, put serializes a value and
 * writes or overwrites its row, and get reads the row back and deserializes it. All three share
 * the one database handle that close shuts.
 */
package com.sap.smp.client.odata.online;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps serialized objects in a table of a plain (unencrypted) SQLite database of the app, at
 * Context.getDatabasePath(dbName), where resetCache looks for it.
 */
final class UnsecuredPersistencyImpl implements Persistency {

	private final SQLiteDatabase database;
	private final String tableName;

	private UnsecuredPersistencyImpl(final SQLiteDatabase database, final String tableName) {
		this.database = database;
		this.tableName = tableName;
	}

	/**
	 * Opens the database, made if missing, with a table of the given name.
	 */
	static Persistency newInstance(final Context context, final String dbName, final String tableName) {
		SQLiteDatabase database = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
		// IF NOT EXISTS lets a reopened database keep the rows stored earlier, and making key the
		// primary key keeps one row per key.
		database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (key TEXT PRIMARY KEY, value BLOB)");
		return new UnsecuredPersistencyImpl(database, tableName);
	}

	@Override
	public Object get(final String key) throws IOException {
		Cursor cursor = database.query(tableName, new String[] {"value"}, "key = ?", new String[] {key}, null, null, null);
		try {
			// A missing key gives null, as does a stored null, since writeObject(null) reads back
			// as null.
			if (!cursor.moveToFirst()) {
				return null;
			}
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(0)));
			try {
				return in.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			} finally {
				in.close();
			}
		} finally {
			cursor.close();
		}
	}

	@Override
	public void put(final String key, final Serializable value) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(value);
		// Closing flushes the serialized bytes into the buffer, so toByteArray must come after it.
		out.close();
		ContentValues row = new ContentValues();
		row.put("key", key);
		row.put("value", bytes.toByteArray());
		// CONFLICT_REPLACE makes a second put for the same key overwrite the old row.
		database.insertWithOnConflict(tableName, null, row, SQLiteDatabase.CONFLICT_REPLACE);
	}

	@Override
	public void close() throws IOException {
		database.close();
	}
}
