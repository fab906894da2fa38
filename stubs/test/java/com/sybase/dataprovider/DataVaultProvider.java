package com.sybase.dataprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

/**
 * Stand-in for the data provider app (package com.sybase.dataprovider) that holds the shared data vaults behind
 * the authority com.sybase.dataprovider.datavaultprovider. It keeps the rows in SQLite: the base URI addresses the
 * table of the earlier format, "/v2" the current one, and getType on "/existence/&lt;vault id&gt;" answers "1" when
 * the earlier format holds rows for that vault and "0" otherwise. Tests register it with
 * Robolectric.setupContentProvider(DataVaultProvider.class, AUTHORITY) and install the package PACKAGE.
 */
public class DataVaultProvider extends ContentProvider {

	public static final String AUTHORITY = "com.sybase.dataprovider.datavaultprovider";
	public static final String PACKAGE = "com.sybase.dataprovider";

	private static final String TABLE_LEGACY = "datavault";
	private static final String TABLE_CURRENT = "datavault_v2";

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "dataprovider.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String table : new String[] { TABLE_LEGACY, TABLE_CURRENT }) {
					db.execSQL("CREATE TABLE " + table + " (vault_id TEXT NOT NULL, item_key TEXT NOT NULL, item_value BLOB, is_config INTEGER NOT NULL)");
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		final List<String> segments = uri.getPathSegments();
		if (segments.size() == 2 && "existence".equals(segments.get(0))) {
			final Cursor cursor = helper.getReadableDatabase().query(TABLE_LEGACY, new String[] { "vault_id" }, "vault_id = ?", new String[] { segments.get(1) }, null, null, null);
			try {
				return cursor.moveToFirst() ? "1" : "0";
			} finally {
				cursor.close();
			}
		}
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert(table(uri), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
	}

	private static String table(Uri uri) {
		final List<String> segments = uri.getPathSegments();
		if (segments.isEmpty()) return TABLE_LEGACY;
		if (segments.size() == 1 && "v2".equals(segments.get(0))) return TABLE_CURRENT;
		throw new IllegalArgumentException("Unknown URI " + uri);
	}
}
