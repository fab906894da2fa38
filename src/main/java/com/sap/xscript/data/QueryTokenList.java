package com.sap.xscript.data;

import com.sap.xscript.core.GenericList;
import com.sap.xscript.core.UntypedList;

import java.util.Iterator;

/**
 * 
 * A typed list of query tokens.
 *
 */
public class QueryTokenList extends ListBase implements Iterable<QueryToken> {
	/**
	 * Single shared instance, so anything added to it is seen by every user of
	 * QueryTokenList.empty. It is built with Integer.MIN_VALUE as the capacity rather than 0.
	 */
	public static final QueryTokenList empty = new QueryTokenList(Integer.MIN_VALUE);

	public QueryTokenList() {
		// The default capacity is 4; the list can still grow past it.
		this(4);
	}

	public QueryTokenList(int capacity) {
		super(capacity);
	}

	// List Operations

	/**
	 * Adds 'item' at end of list.
	 * @param item Item to add.
	 */
	public void add(QueryToken item) {
		getUntypedList().add(item);
	}

	/**
	 * Appends all items in the given 'list' to this list.
	 * @param list List of items to append.
	 */
	public void addAll(QueryTokenList list) {
		getUntypedList().addAll(list.getUntypedList());
	}

	/**
	 * Returns the item at position 'index' in the list.
	 * @param index Index of item.
	 * @return Item at position 'index' in the list.
	 */
	public QueryToken get(int index) {
		return Any_as_data_QueryToken.cast(getUntypedList().get(index));
	}

	/**
	 * Returns index of the given 'item' in the list or -1.
	 * @param item Item to find.
	 * @return Index of the given 'item' in the list or -1.
	 */
	public int indexOf(QueryToken item) {
		return indexOf(item, 0);
	}

	/**
	 * Returns index of the given 'item' in the list starting at 'start' or -1.
	 * @param item Item to find.
	 * @param start Index in list to start search.
	 * @return Index of the given 'item' in the list or -1.
	 */
	public int indexOf(QueryToken item, int start) {
		return getUntypedList().indexOf(item, start);
	}

	/**
	 * Returns an iterator for the list.
	 * @return Iterator for the list.
	 */
	@Override
	public Iterator<QueryToken> iterator() {
		// Iteration goes through a GenericList view of this list, not a snapshot.
		return this.toGeneric().iterator();
	}

	/**
	 * Returns last index of the given 'item' in the list or -1.
	 * @param item Item to find.
	 * @return Last index of the given 'item' in the list or -1.
	 */
	public int lastIndexOf(QueryToken item) {
		// Integer.MAX_VALUE as the start means the backward search begins at the end of the list.
		return lastIndexOf(item, Integer.MAX_VALUE);
	}

	/**
	 * Returns last index of the given 'item' in the list searching from 'start' or -1.
	 * @param item Item to find.
	 * @param start Index in list to start search.
	 * @return Last index of the given 'item' in the list or -1.
	 */
	public int lastIndexOf(QueryToken item, int start) {
		return getUntypedList().lastIndexOf(item, start);
	}

	/**
	 * Creates a slice of this list starting with 'start' up to the end of the list.
	 *
	 * @param start Index of item to start slice.
	 * @return New slice of list.
	 */
	public QueryTokenList slice(int start) {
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
	public QueryTokenList slice(int start, int end) {
		UntypedList list = getUntypedList();
		// Raw bounds are normalised by the untyped list before any copying.
		int startIndex = list.startRange(start);
		int endIndex = list.endRange(end);
		// Capacity equals the exact number of items copied.
		QueryTokenList result = new QueryTokenList(endIndex - startIndex);
		result.getUntypedList().addRange(list, startIndex, endIndex);
		return result;
	}

	// Generic List Functions

	/**
	 * Returns a generic java.util.List<T> for this typed list.
	 * @return Converted generic list.
	 */
	public java.util.List<QueryToken> toGeneric() {
		return new GenericList<QueryToken>(this);
	}

	// Token Functions

	/**
	 * Returns the tokens after the first symbol token with the text 'symbol' that has at least
	 * 'minCount' tokens up to and including it, or an empty list if there is none.
	 * @param minCount Least number of tokens up to and including the symbol.
	 * @param symbol Text of the symbol.
	 * @return Tokens after the symbol.
	 */
	public QueryTokenList after(int minCount, String symbol) {
		int n = length();
		for (int i = Math.max(0, minCount - 1); i < n; i++) {
			QueryToken token = get(i);
			if (token.getType() == 5 && token.getText().equals(symbol)) {
				return slice(i + 1);
			}
		}
		return new QueryTokenList();
	}

	/**
	 * Removes all items.
	 */
	public void clear() {
		removeRange(0, length());
	}

	/**
	 * Joins the token texts without separators.
	 * @return Joined text.
	 */
	public String join() {
		com.sap.xscript.core.CharBuffer buffer = new com.sap.xscript.core.CharBuffer();
		for (int i = 0; i < length(); i++) {
			buffer.append(get(i).getText());
		}
		return buffer.toString();
	}

	/**
	 * Removes the item at 'index'.
	 * @param index Index of item.
	 */
	public void removeAt(int index) {
		getUntypedList().removeAt(index);
	}

	/**
	 * Removes the items from 'start' up to 'end' (excluding).
	 * @param start Index of first item to remove.
	 * @param end Index of item to end removal (excluding).
	 */
	public void removeRange(int start, int end) {
		UntypedList list = getUntypedList();
		int startIndex = list.startRange(start);
		int endIndex = list.endRange(end);
		for (int i = endIndex - 1; i >= startIndex; i--) {
			list.removeAt(i);
		}
	}
}
