package com.sybase.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SQLite database of the private data vaults. The current vaults live in one table; the table of the earlier
 * format is only read where an older installation left it, so it is not created here.
 */
final class PrivateDataVaultDatabase extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "datavault.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_LEGACY = "datavault";
	private static final String TABLE_CURRENT = "datavault_v2";

	PrivateDataVaultDatabase(Context context) {
		super(context.getApplicationContext() != null ? context.getApplicationContext() : context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_CURRENT + " (vault_id TEXT NOT NULL, item_key TEXT NOT NULL, item_value BLOB, is_config INTEGER NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	PrivateDataVaultDao createLegacyDao() {
		return new PrivateDataVaultDao(getWritableDatabase(), TABLE_LEGACY);
	}

	PrivateDataVaultDao createCurrentDao() {
		return new PrivateDataVaultDao(getWritableDatabase(), TABLE_CURRENT);
	}
}
