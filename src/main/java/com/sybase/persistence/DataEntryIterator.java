package com.sybase.persistence;

import android.database.Cursor;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Turns a cursor over the columns item_key, item_value and is_config into data entries.
 */
final class DataEntryIterator implements Iterator<DataEntry>, Closeable {

	private final Cursor cursor;
	private final boolean keysOnly;
	private boolean hasNext;

	private DataEntryIterator(Cursor cursor, boolean keysOnly) {
		this.cursor = cursor;
		this.keysOnly = keysOnly;
		hasNext = cursor.moveToFirst();
		if (!hasNext) cursor.close();
	}

	/**
	 * With fetchEagerly every row is read at once and the cursor closed, so the storage may be written while the
	 * entries are walked. Otherwise the returned iterator is {@link Closeable} and closes the cursor itself after the
	 * last row.
	 */
	static Iterator<DataEntry> getRawEntriesFromCursor(Cursor cursor, boolean keysOnly, boolean fetchEagerly) {
		final DataEntryIterator iterator = new DataEntryIterator(cursor, keysOnly);
		if (!fetchEagerly) return iterator;
		final List<DataEntry> entries = new ArrayList<DataEntry>();
		while (iterator.hasNext()) entries.add(iterator.next());
		return entries.iterator();
	}

	@Override
	public boolean hasNext() {
		return hasNext;
	}

	@Override
	public DataEntry next() {
		if (!hasNext) throw new NoSuchElementException();
		final DataEntry entry = new DataEntry(cursor.getString(0), keysOnly ? null : cursor.getBlob(1), cursor.getInt(2));
		hasNext = cursor.moveToNext();
		if (!hasNext) cursor.close();
		return entry;
	}

	@Override
	public void close() {
		hasNext = false;
		if (!cursor.isClosed()) cursor.close();
	}
}
