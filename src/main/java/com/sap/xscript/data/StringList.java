package com.sap.xscript.data;

import com.sap.xscript.core.GenericList;
import com.sap.xscript.core.UntypedList;

import java.util.Iterator;

/**
 * 
 * A typed list of strings.
 *
 */
public class StringList extends ListBase implements Iterable<String> {
	/**
	 * Single shared instance, so anything added to it is seen by every user of
	 * StringList.empty. It is built with Integer.MIN_VALUE as the capacity rather than 0.
	 */
	public static final StringList empty = new StringList(Integer.MIN_VALUE);

	public StringList() {
		// The default capacity is 4; the list can still grow past it.
		this(4);
	}

	public StringList(int capacity) {
		super(capacity);
	}

	// List Operations

	/**
	 * Adds 'item' at end of list.
	 * @param item Item to add.
	 */
	public void add(String item) {
		getUntypedList().add(item);
	}

	/**
	 * Adds 'item' at end of list. Returns this (for add-method-chaining).
	 * @param item Item to add.
	 * @return List with newly added item.
	 */
	public StringList addThis(String item) {
		add(item);
		return this;
	}

	/**
	 * Returns the first item in the list.
	 * @return First item in the list.
	 */
	public String first() {
		return (String) (getUntypedList().first());
	}

	/**
	 * Returns the item at position 'index' in the list.
	 * @param index Index of item.
	 * @return Item at position 'index' in the list.
	 */
	public String get(int index) {
		return (String) (getUntypedList().get(index));
	}

	/**
	 * Returns index of the given 'item' in the list or -1.
	 * @param item Item to find.
	 * @return Index of the given 'item' in the list or -1.
	 */
	public int indexOf(String item) {
		return indexOf(item, 0);
	}

	/**
	 * Returns index of the given 'item' in the list starting at 'start' or -1.
	 * @param item Item to find.
	 * @param start Index in list to start search.
	 * @return Index of the given 'item' in the list or -1.
	 */
	public int indexOf(String item, int start) {
		return getUntypedList().indexOf(item, start);
	}

	/**
	 * Returns an iterator for the list.
	 * @return Iterator for the list.
	 */
	@Override
	public Iterator<String> iterator() {
		// Iteration goes through a GenericList view of this list, not a snapshot.
		return this.toGeneric().iterator();
	}

	/**
	 * Returns last index of the given 'item' in the list or -1.
	 * @param item Item to find.
	 * @return Last index of the given 'item' in the list or -1.
	 */
	public int lastIndexOf(String item) {
		// Integer.MAX_VALUE as the start means the backward search begins at the end of the list.
		return lastIndexOf(item, Integer.MAX_VALUE);
	}

	/**
	 * Returns last index of the given 'item' in the list searching from 'start' or -1.
	 * @param item Item to find.
	 * @param start Index in list to start search.
	 * @return Last index of the given 'item' in the list or -1.
	 */
	public int lastIndexOf(String item, int start) {
		return getUntypedList().lastIndexOf(item, start);
	}

	/**
	 * Sets the item at position 'index' in the list to 'item'.
	 * @param index Index of item.
	 * @param item New value for item in list.
	 */
	public void set(int index, String item) {
		getUntypedList().set(index, item);
	}

	/**
	 * Creates a slice of this list starting with 'start' up to the end of the list.
	 *
	 * @param start Index of item to start slice.
	 * @return New slice of list.
	 */
	public StringList slice(int start) {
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
	public StringList slice(int start, int end) {
		UntypedList list = getUntypedList();
		// Raw bounds are normalised by the untyped list before any copying.
		int startIndex = list.startRange(start);
		int endIndex = list.endRange(end);
		// Capacity equals the exact number of items copied.
		StringList result = new StringList(endIndex - startIndex);
		result.getUntypedList().addRange(list, startIndex, endIndex);
		return result;
	}

	// Generic List Functions

	/**
	 * Returns a generic java.util.List<T> for this typed list.
	 * @return Converted generic list.
	 */
	public java.util.List<String> toGeneric() {
		return new GenericList<String>(this);
	}

	/**
	 * Joins the items with 'separator' between them.
	 */
	public String join(String separator) {
		com.sap.xscript.core.CharBuffer buffer = new com.sap.xscript.core.CharBuffer();
		for (int i = 0; i < length(); i++) {
			if (i != 0) {
				buffer.append(separator);
			}
			buffer.append(get(i));
		}
		return buffer.toString();
	}

	/**
	 * Removes the item at 'index'.
	 */
	public void removeAt(int index) {
		getUntypedList().removeAt(index);
	}

	/**
	 * Sorts the items in ascending (char code) order.
	 */
	public void sort() {
		java.util.List<String> items = new java.util.ArrayList<String>(toGeneric());
		java.util.Collections.sort(items);
		for (int i = 0; i < items.size(); i++) {
			set(i, items.get(i));
		}
	}

	/**
	 * Splits 'text' at each 'separator'; an empty text gives one empty item.
	 */
	public static StringList split(String text, String separator) {
		StringList result = new StringList();
		int start = 0;
		int next = text.indexOf(separator);
		while (next != -1 && separator.length() != 0) {
			result.add(text.substring(start, next));
			start = next + separator.length();
			next = text.indexOf(separator, start);
		}
		result.add(text.substring(start));
		return result;
	}
}
