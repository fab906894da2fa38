package com.sap.xscript.data;

import com.sap.xscript.core.GenericList;
import com.sap.xscript.core.UntypedList;

import java.util.Iterator;

/**
 * 
 * A typed list of query token lists.
 *
 */
public class QueryTokenLists extends ListBase implements Iterable<QueryTokenList> {
	/**
	 * Single shared instance, so anything added to it is seen by every user of
	 * QueryTokenLists.empty. It is built with Integer.MIN_VALUE as the capacity rather than 0.
	 */
	public static final QueryTokenLists empty = new QueryTokenLists(Integer.MIN_VALUE);

	public QueryTokenLists() {
		// The default capacity is 4; the list can still grow past it.
		this(4);
	}

	public QueryTokenLists(int capacity) {
		super(capacity);
	}

	// List Operations

	/**
	 * Adds 'item' at end of list.
	 * @param item Item to add.
	 */
	public void add(QueryTokenList item) {
		getUntypedList().add(item);
	}

	/**
	 * Returns index of the given 'item' in the list or -1.
	 * @param item Item to find.
	 * @return Index of the given 'item' in the list or -1.
	 */
	public int indexOf(QueryTokenList item) {
		return indexOf(item, 0);
	}

	/**
	 * Returns index of the given 'item' in the list starting at 'start' or -1.
	 * @param item Item to find.
	 * @param start Index in list to start search.
	 * @return Index of the given 'item' in the list or -1.
	 */
	public int indexOf(QueryTokenList item, int start) {
		return getUntypedList().indexOf(item, start);
	}

	/**
	 * Returns an iterator for the list.
	 * @return Iterator for the list.
	 */
	@Override
	public Iterator<QueryTokenList> iterator() {
		// Iteration goes through a GenericList view of this list, not a snapshot.
		return this.toGeneric().iterator();
	}

	/**
	 * Returns last index of the given 'item' in the list or -1.
	 * @param item Item to find.
	 * @return Last index of the given 'item' in the list or -1.
	 */
	public int lastIndexOf(QueryTokenList item) {
		// Integer.MAX_VALUE as the start means the backward search begins at the end of the list.
		return lastIndexOf(item, Integer.MAX_VALUE);
	}

	/**
	 * Returns last index of the given 'item' in the list searching from 'start' or -1.
	 * @param item Item to find.
	 * @param start Index in list to start search.
	 * @return Last index of the given 'item' in the list or -1.
	 */
	public int lastIndexOf(QueryTokenList item, int start) {
		return getUntypedList().lastIndexOf(item, start);
	}

	/**
	 * Creates a slice of this list starting with 'start' up to the end of the list.
	 *
	 * @param start Index of item to start slice.
	 * @return New slice of list.
	 */
	public QueryTokenLists slice(int start) {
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
	public QueryTokenLists slice(int start, int end) {
		UntypedList list = getUntypedList();
		// Raw bounds are normalised by the untyped list before any copying.
		int startIndex = list.startRange(start);
		int endIndex = list.endRange(end);
		// Capacity equals the exact number of items copied.
		QueryTokenLists result = new QueryTokenLists(endIndex - startIndex);
		result.getUntypedList().addRange(list, startIndex, endIndex);
		return result;
	}

	// Generic List Functions

	/**
	 * Returns a generic java.util.List<T> for this typed list.
	 * @return Converted generic list.
	 */
	public java.util.List<QueryTokenList> toGeneric() {
		return new GenericList<QueryTokenList>(this);
	}

	/**
	 * Splits 'tokens' at each token of type 'tokenType' with the text 'separator' that is outside
	 * parentheses. No tokens give no lists; n separators give n + 1 lists, which may be empty.
	 * @param tokens Tokens to split.
	 * @param tokenType Type of the separator tokens.
	 * @param separator Text of the separator tokens.
	 * @return Lists of tokens between the separators.
	 */
	public static QueryTokenLists split(QueryTokenList tokens, int tokenType, String separator) {
		QueryTokenLists result = new QueryTokenLists();
		int n = tokens.length();
		if (n == 0) {
			return result;
		}
		int level = 0;
		int begin = 0;
		for (int i = 0; i < n; i++) {
			QueryToken token = tokens.get(i);
			if (token.hasSymbol('(')) {
				level++;
			} else if (token.hasSymbol(')')) {
				level--;
			} else if (level == 0 && token.getType() == tokenType && token.getText().equals(separator)) {
				result.add(tokens.slice(begin, i));
				begin = i + 1;
			}
		}
		result.add(tokens.slice(begin, n));
		return result;
	}
}
