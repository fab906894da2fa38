package com.sap.xscript.data;

import com.sap.xscript.core.GenericList;
import com.sap.xscript.core.UntypedList;

import java.util.Iterator;

/**
 * 
 * A typed list of values.
 *
 */
public class DataValueList extends ListBase implements Iterable<DataValue> {
	/**
	 * Single shared instance, so anything added to it is seen by every user of
	 * DataValueList.empty. It is built with Integer.MIN_VALUE as the capacity rather than 0.
	 */
	public static final DataValueList empty = new DataValueList(Integer.MIN_VALUE);

	public DataValueList() {
		// The default capacity is 4; the list can still grow past it.
		this(4);
	}

	public DataValueList(int capacity) {
		super(capacity);
	}

	// List Operations

	/**
	 * Adds 'item' at end of list.
	 * @param item Item to add.
	 */
	public void add(DataValue item) {
		getUntypedList().add(item);
	}

	/**
	 * Returns the item at position 'index' in the list.
	 * @param index Index of item.
	 * @return Item at position 'index' in the list.
	 */
	public DataValue get(int index) {
		return Any_as_data_DataValue.cast(getUntypedList().get(index));
	}

	/**
	 * Returns index of the given 'item' in the list or -1.
	 * @param item Item to find.
	 * @return Index of the given 'item' in the list or -1.
	 */
	public int indexOf(DataValue item) {
		return indexOf(item, 0);
	}

	/**
	 * Returns index of the given 'item' in the list starting at 'start' or -1.
	 * @param item Item to find.
	 * @param start Index in list to start search.
	 * @return Index of the given 'item' in the list or -1.
	 */
	public int indexOf(DataValue item, int start) {
		return getUntypedList().indexOf(item, start);
	}

	/**
	 * Returns an iterator for the list.
	 * @return Iterator for the list.
	 */
	@Override
	public Iterator<DataValue> iterator() {
		// Iteration goes through a GenericList view of this list, not a snapshot.
		return this.toGeneric().iterator();
	}

	/**
	 * Returns last index of the given 'item' in the list or -1.
	 * @param item Item to find.
	 * @return Last index of the given 'item' in the list or -1.
	 */
	public int lastIndexOf(DataValue item) {
		// Integer.MAX_VALUE as the start means the backward search begins at the end of the list.
		return lastIndexOf(item, Integer.MAX_VALUE);
	}

	/**
	 * Returns last index of the given 'item' in the list searching from 'start' or -1.
	 * @param item Item to find.
	 * @param start Index in list to start search.
	 * @return Last index of the given 'item' in the list or -1.
	 */
	public int lastIndexOf(DataValue item, int start) {
		return getUntypedList().lastIndexOf(item, start);
	}

	/**
	 * Sets the item at position 'index' in the list to 'item'.
	 * @param index Index of item.
	 * @param item New value for item in list.
	 */
	public void set(int index, DataValue item) {
		getUntypedList().set(index, item);
	}

	/**
	 * Creates a slice of this list starting with 'start' up to the end of the list.
	 *
	 * @param start Index of item to start slice.
	 * @return New slice of list.
	 */
	public DataValueList slice(int start) {
		// Integer.MAX_VALUE as the end means the slice runs to the end of the list.
		return slice(start, Integer.MAX_VALUE);
	}

	/**
	 * Creates a slice of this list starting with 'start' up to 'end' (excluding).
	 *
	 * @param start Index of item to start slice.
	 * @param end Index of item to end slice (excluding).
	 * @return New slice of list.
	 */
	public DataValueList slice(int start, int end) {
		UntypedList list = getUntypedList();
		// Raw bounds are normalised by the untyped list before any copying.
		int startIndex = list.startRange(start);
		int endIndex = list.endRange(end);
		// Capacity equals the exact number of items copied.
		DataValueList result = new DataValueList(endIndex - startIndex);
		result.getUntypedList().addRange(list, startIndex, endIndex);
		return result;
	}

	// Generic List Functions

	/**
	 * Returns a generic java.util.List<T> for this typed list.
	 * @return Converted generic list.
	 */
	public java.util.List<DataValue> toGeneric() {
		return new GenericList<DataValue>(this);
	}

	/**
	 * Adds 'item', which may be null. Returns this (for add-method-chaining).
	 */
	public DataValueList addNullable(DataValue item) {
		getUntypedList().add(item);
		return this;
	}

	/**
	 * Returns the item at position 'index', which may be null.
	 */
	public DataValue getNullable(int index) {
		return (DataValue) getUntypedList().get(index);
	}

	/**
	 * Sets the item at position 'index' to 'item', which may be null.
	 */
	public void setNullable(int index, DataValue item) {
		getUntypedList().set(index, item);
	}

	/**
	 * Sets the list's type (a list type, see DataType.listOf). Returns this.
	 */
	public DataValueList withType(DataType type) {
		setListType(type);
		return this;
	}

	/**
	 * Reverses the order of the items in place.
	 */
	public void reverse() {
		int n = length();
		for (int i = 0; i < n / 2; i++) {
			DataValue item = getNullable(i);
			setNullable(i, getNullable(n - 1 - i));
			setNullable(n - 1 - i, item);
		}
	}
}
