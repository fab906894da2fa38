/*
 * Wraps an ArrayList of objects. get, set and removeAt check the index and throw UsageException;
 * first, last and single throw it on an empty list or a list of the wrong length. startRange and
 * endRange turn slice positions into clipped indexes for addRange.
 */
package com.sap.xscript.core;

import java.util.ArrayList;

/**
 * The storage under every typed list. Range ends follow slice rules: a negative end counts from
 * the end, and positions are clipped to the list.
 */
public class UntypedList {
	private ArrayList<Object> items_;
	public UntypedList() {
		this(4);
	}
	public UntypedList(int capacity) {
		// A negative capacity is raised to zero, so the ArrayList constructor does not throw.
		this.items_ = new ArrayList<Object>(Math.max(0, capacity));
	}
	public void add(Object item) {
		this.items_.add(item);
	}
	public void addAll(UntypedList list) {
		this.items_.addAll(list.items_);
	}
	public void addNulls(int count) {
		for (int i = 0; i < count; i++) {
			this.items_.add(null);
		}
	}
	public void addRange(UntypedList list, int start, int end) {
		// Indexes are not clipped here, so an out-of-range start or end makes the ArrayList throw;
		// clip them first with startRange and endRange.
		for (int i = start; i < end; i++) {
			this.items_.add(list.items_.get(i));
		}
	}
	public int endRange(int end) {
		int n = this.items_.size();
		// With 5 items, endRange(-1) gives 4, endRange(-9) gives 0 and endRange(9) gives 5.
		return (end < 0) ? Math.max(0, n + end) : Math.min(end, n);
	}
	public Object first() {
		if (this.items_.size() == 0) {
			throw this.emptyList();
		}
		return this.items_.get(0);
	}
	public Object get(int index) {
		if (index < 0 || index >= this.items_.size()) {
			throw UsageException.withMessage(CharBuffer.join4("List index ", IntFunction.toString(index), " out of range 0 to ", CharBuffer.join2(IntFunction.toString(this.items_.size() - 1), ".")));
		}
		return this.items_.get(index);
	}
	public int indexOf(Object item, int start) {
		// Matches by equals, and null matches only null; a start below zero is treated as zero.
		for (int i = Math.max(0, start); i < this.items_.size(); i++) {
			if (this.items_.get(i) == null ? item == null : this.items_.get(i).equals(item)) {
				return i;
			}
		}
		return -1;
	}
	public void insertAll(int index, UntypedList list) {
		this.items_.addAll(index, new ArrayList<Object>(list.items_));
	}
	public void insertAt(int index, Object item) {
		this.items_.add(index, item);
	}
	public Object last() {
		if (this.items_.size() == 0) {
			throw this.emptyList();
		}
		return this.items_.get(this.items_.size() - 1);
	}
	public int lastIndexOf(Object item, int start) {
		// Searches backward, and a start past the end begins at the last item.
		for (int i = Math.min(start, this.items_.size() - 1); i >= 0; i--) {
			if (this.items_.get(i) == null ? item == null : this.items_.get(i).equals(item)) {
				return i;
			}
		}
		return -1;
	}
	public int length() {
		return this.items_.size();
	}
	public Object removeAt(int index) {
		// get is called only for its range check, so a bad index raises the UsageException message
		// instead of the ArrayList's.
		this.get(index);
		return this.items_.remove(index);
	}
	public void set(int index, Object item) {
		this.get(index);
		this.items_.set(index, item);
	}
	/**
	 * The single item of a list of length one; any other length is a UsageException.
	 */
	public Object single() {
		if (this.items_.size() != 1) {
			throw UsageException.withMessage(CharBuffer.join3("Expected a list of one item, found ", IntFunction.toString(this.items_.size()), "."));
		}
		return this.items_.get(0);
	}
	public int startRange(int start) {
		int n = this.items_.size();
		return (start < 0) ? Math.max(0, n + start) : Math.min(start, n);
	}
	private UsageException emptyList() {
		return UsageException.withMessage("The list is empty.");
	}
}
