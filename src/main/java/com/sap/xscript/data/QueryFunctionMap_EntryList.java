package com.sap.xscript.data;

import com.sap.xscript.core.GenericList;
import com.sap.xscript.core.UntypedList;

import java.util.Iterator;

/**
 * 
 * A typed list of query function map entries.
 *
 */
public class QueryFunctionMap_EntryList extends ListBase implements Iterable<QueryFunctionMap_Entry> {
	/**
	 * One shared empty list, created with Integer.MIN_VALUE capacity. Every user of it sees the
	 * same object, so it must not be changed.
	 */
	public static final QueryFunctionMap_EntryList empty = new QueryFunctionMap_EntryList(Integer.MIN_VALUE);

	public QueryFunctionMap_EntryList() {
		// Starts with room for 4 entries, which is only an initial size.
		this(4);
	}

	public QueryFunctionMap_EntryList(int capacity) {
		super(capacity);
	}

	// List Operations

	/**
	 * Adds 'item' at end of list.
	 * @param item Item to add.
	 */
	public void add(QueryFunctionMap_Entry item) {
		getUntypedList().add(item);
	}

	/**
	 * Appends all items in the given 'list' to this list.
	 * @param list List of items to append.
	 */
	public void addAll(QueryFunctionMap_EntryList list) {
		getUntypedList().addAll(list.getUntypedList());
	}

	/**
	 * Adds 'item' at end of list. Returns this (for add-method-chaining).
	 * @param item Item to add.
	 * @return List with newly added item.
	 */
	public QueryFunctionMap_EntryList addThis(QueryFunctionMap_Entry item) {
		add(item);
		return this;
	}

	/**
	 * Creates a shallow copy of the list.
	 * @return Shallow copy of the list.
	 */
	public QueryFunctionMap_EntryList copy() {
		// Equivalent to slice(0, end of list). The new list holds the same entry objects, not
		// clones.
		return slice(0);
	}

	/**
	 * Returns the first item in the list.
	 * @return First item in the list.
	 */
	public QueryFunctionMap_Entry first() {
		return Any_as_data_QueryFunctionMap_Entry.cast(getUntypedList().first());
	}

	/**
	 * Creates a new list from the given generic 'list'.
	 * @param list Generic list.
	 * @return Newly created list.
	 */
	public static QueryFunctionMap_EntryList from(java.util.List<QueryFunctionMap_Entry> list) {
		// Goes through the untyped form and share, so anything that is not a
		// QueryFunctionMap_Entry is filtered out.
		return share(new GenericList<QueryFunctionMap_Entry>(list).toAnyList());
	}
	

	/**
	 * Returns the item at position 'index' in the list.
	 * @param index Index of item.
	 * @return Item at position 'index' in the list.
	 */
	public QueryFunctionMap_Entry get(int index) {
		return Any_as_data_QueryFunctionMap_Entry.cast(getUntypedList().get(index));
	}

	/**
	 * Returns true if the list contains the given 'item'.
	 * @param item Item to check.
	 * @return True if the list contains the given 'item'.
	 */
	public boolean includes(QueryFunctionMap_Entry item) {
		return indexOf(item) != -1;
	}

	/**
	 * Returns index of the given 'item' in the list or -1.
	 * @param item Item to find.
	 * @return Index of the given 'item' in the list or -1.
	 */
	public int indexOf(QueryFunctionMap_Entry item) {
		return indexOf(item, 0);
	}

	/**
	 * Returns index of the given 'item' in the list starting at 'start' or -1.
	 * @param item Item to find.
	 * @param start Index in list to start search.
	 * @return Index of the given 'item' in the list or -1.
	 */
	public int indexOf(QueryFunctionMap_Entry item, int start) {
		return getUntypedList().indexOf(item, start);
	}

	/**
	 * Inserts all items from 'list' at 'index' into 'this' list.
	 * @param index Index within the list to start insertion.
	 * @param list List of items to insert.
	 */
	public void insertAll(int index, QueryFunctionMap_EntryList list) {
		getUntypedList().insertAll(index, list.getUntypedList());
	}

	/**
	 * Inserts 'item' at 'index'.
	 * @param index Index within the list to insert.
	 * @param item Item to insert.
	 */
	public void insertAt(int index, QueryFunctionMap_Entry item) {
		getUntypedList().insertAt(index, item);
	}

	/**
	 * Returns an iterator for the list.
	 * @return Iterator for the list.
	 */
	@Override
	public Iterator<QueryFunctionMap_Entry> iterator() {
		// Iterates over a GenericList wrapper of this list.
		return this.toGeneric().iterator();
	}

	/**
	 * Returns the last item in the list.
	 * @return Last item in the list.
	 */
	public QueryFunctionMap_Entry last() {
		return Any_as_data_QueryFunctionMap_Entry.cast(getUntypedList().last());
	}

	/**
	 * Returns last index of the given 'item' in the list or -1.
	 * @param item Item to find.
	 * @return Last index of the given 'item' in the list or -1.
	 */
	public int lastIndexOf(QueryFunctionMap_Entry item) {
		// Starting from Integer.MAX_VALUE makes the search cover the whole list from the back.
		return lastIndexOf(item, Integer.MAX_VALUE);
	}

	/**
	 * Returns last index of the given 'item' in the list searching from 'start' or -1.
	 * @param item Item to find.
	 * @param start Index in list to start search.
	 * @return Last index of the given 'item' in the list or -1.
	 */
	public int lastIndexOf(QueryFunctionMap_Entry item, int start) {
		return getUntypedList().lastIndexOf(item, start);
	}

	/**
	 * Sets the item at position 'index' in the list to 'item'.
	 * @param index Index of item.
	 * @param item New value for item in list.
	 */
	public void set(int index, QueryFunctionMap_Entry item) {
		getUntypedList().set(index, item);
	}

	/**
	 * Converts the given (low-level) list to a typed list.
	 * @param list List to convert.
	 * @return Resulting list.
	 */
	public static QueryFunctionMap_EntryList share(ListBase list) {
		// Copies only QueryFunctionMap_Entry items, keeping their order. Nulls and items of other
		// types are skipped because instanceof is false for them.
		UntypedList items = list.getUntypedList();
		int n = items.length();
		QueryFunctionMap_EntryList result = new QueryFunctionMap_EntryList(n);
		boolean replace = false;
		for (int i = 0; i < n; i++) {
			Object item = items.get(i);
			if (item instanceof QueryFunctionMap_Entry) {
				QueryFunctionMap_Entry mapEntry = (QueryFunctionMap_Entry) item;
				result.add(mapEntry);
			} else {
				// At least one item was skipped, so the result is shorter than the source.
				replace = true;
			}
		}
		// The flag passes along to shareWith whether any source item was left out of the result.
		result.shareWith(list, replace);
		return result;
	}

	/*
	 * Returns the only item in the list.
	 */
	public QueryFunctionMap_Entry single() {
		return Any_as_data_QueryFunctionMap_Entry.cast(getUntypedList().single());
	}

	/**
	 * Creates a slice of this list starting with 'start' up to the end of the list.
	 *
	 * @param start Index of item to start slice.
	 * @return New slice of list.
	 */
	public QueryFunctionMap_EntryList slice(int start) {
		// The end bound Integer.MAX_VALUE stands for the end of the list.
		return slice(start, Integer.MAX_VALUE);
	}

	/**
	 * Creates a slice of this list starting with 'start' up to 'end' (excluding).
	 *
	 * @param start Index of item to start slice.
	 * @param end Index of item to end slice (excluding).
	 * @return New slice of list.
	 */
	public QueryFunctionMap_EntryList slice(int start, int end) {
		UntypedList list = getUntypedList();
		// Normalises the requested bounds through the untyped list, so callers may pass raw values
		// such as Integer.MAX_VALUE.
		int startIndex = list.startRange(start);
		int endIndex = list.endRange(end);
		// Sized to the number of entries between the normalised bounds.
		QueryFunctionMap_EntryList result = new QueryFunctionMap_EntryList(endIndex - startIndex);
		result.getUntypedList().addRange(list, startIndex, endIndex);
		return result;
	}

	// Generic List Functions

	/**
	 * Returns a generic java.util.List<T> for this typed list.
	 * @return Converted generic list.
	 */
	public java.util.List<QueryFunctionMap_Entry> toGeneric() {
		return new GenericList<QueryFunctionMap_Entry>(this);
	}
}
