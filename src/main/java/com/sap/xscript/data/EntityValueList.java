package com.sap.xscript.data;

import com.sap.xscript.core.GenericList;
import com.sap.xscript.core.UntypedList;

import java.util.Iterator;

/**
 * 
 * A typed list of entity values.
 *
 */
public class EntityValueList extends ListBase implements Iterable<EntityValue> {
	/**
	 * Single shared instance, so anything added to it is seen by every user of
	 * EntityValueList.empty. It is built with Integer.MIN_VALUE as the capacity rather than 0.
	 */
	public static final EntityValueList empty = new EntityValueList(Integer.MIN_VALUE);

	private String deltaLink_;

	private ChangedLinkList changedLinks_ = ChangedLinkList.empty;

	private boolean reference_ = false;

	public EntityValueList() {
		// The default capacity is 4; the list can still grow past it.
		this(4);
	}

	public EntityValueList(int capacity) {
		super(capacity);
	}

	// List Operations

	/**
	 * Adds 'item' at end of list.
	 * @param item Item to add.
	 */
	public void add(EntityValue item) {
		getUntypedList().add(item);
	}

	/**
	 * Returns the item at position 'index' in the list.
	 * @param index Index of item.
	 * @return Item at position 'index' in the list.
	 */
	public EntityValue get(int index) {
		return Any_as_data_EntityValue.cast(getUntypedList().get(index));
	}

	/**
	 * Returns index of the given 'item' in the list or -1.
	 * @param item Item to find.
	 * @return Index of the given 'item' in the list or -1.
	 */
	public int indexOf(EntityValue item) {
		return indexOf(item, 0);
	}

	/**
	 * Returns index of the given 'item' in the list starting at 'start' or -1.
	 * @param item Item to find.
	 * @param start Index in list to start search.
	 * @return Index of the given 'item' in the list or -1.
	 */
	public int indexOf(EntityValue item, int start) {
		return getUntypedList().indexOf(item, start);
	}

	/**
	 * Returns an iterator for the list.
	 * @return Iterator for the list.
	 */
	@Override
	public Iterator<EntityValue> iterator() {
		// Iteration goes through a GenericList view of this list, not a snapshot.
		return this.toGeneric().iterator();
	}

	/**
	 * Returns last index of the given 'item' in the list or -1.
	 * @param item Item to find.
	 * @return Last index of the given 'item' in the list or -1.
	 */
	public int lastIndexOf(EntityValue item) {
		// Integer.MAX_VALUE as the start means the backward search begins at the end of the list.
		return lastIndexOf(item, Integer.MAX_VALUE);
	}

	/**
	 * Returns last index of the given 'item' in the list searching from 'start' or -1.
	 * @param item Item to find.
	 * @param start Index in list to start search.
	 * @return Last index of the given 'item' in the list or -1.
	 */
	public int lastIndexOf(EntityValue item, int start) {
		return getUntypedList().lastIndexOf(item, start);
	}

	/**
	 * Creates a slice of this list starting with 'start' up to the end of the list.
	 *
	 * @param start Index of item to start slice.
	 * @return New slice of list.
	 */
	public EntityValueList slice(int start) {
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
	public EntityValueList slice(int start, int end) {
		UntypedList list = getUntypedList();
		// Raw bounds are normalised by the untyped list before any copying.
		int startIndex = list.startRange(start);
		int endIndex = list.endRange(end);
		// Capacity equals the exact number of items copied.
		EntityValueList result = new EntityValueList(endIndex - startIndex);
		result.getUntypedList().addRange(list, startIndex, endIndex);
		return result;
	}

	// Generic List Functions

	/**
	 * Returns a generic java.util.List<T> for this typed list.
	 * @return Converted generic list.
	 */
	public java.util.List<EntityValue> toGeneric() {
		return new GenericList<EntityValue>(this);
	}

	/**
	 * Adds 'item', which may be null. Returns this (for add-method-chaining).
	 */
	public EntityValueList addNullable(EntityValue item) {
		getUntypedList().add(item);
		return this;
	}

	/**
	 * Returns the item at position 'index', which may be null.
	 */
	public EntityValue getNullable(int index) {
		return (EntityValue) getUntypedList().get(index);
	}

	/**
	 * The links that a delta response reports as added or deleted; ChangedLinkList.empty when
	 * there are none.
	 */
	public ChangedLinkList getChangedLinks() {
		return changedLinks_;
	}

	/**
	 * The delta link that a delta response ends with, or null.
	 */
	public String getDeltaLink() {
		return deltaLink_;
	}

	/**
	 * True for the changes of a delta response: a list that has a delta link.
	 */
	public boolean isDelta() {
		return deltaLink_ != null;
	}

	/**
	 * True for a list that only refers to the related entities (by its read link), without them.
	 */
	public boolean isReference() {
		return reference_;
	}

	public void setChangedLinks(ChangedLinkList value) {
		changedLinks_ = value;
	}

	public void setDeltaLink(String value) {
		deltaLink_ = value;
	}

	public void setReference(boolean value) {
		reference_ = value;
	}

	/**
	 * Sets the list's type to a list of the entity type. Returns this.
	 */
	public EntityValueList withItemType(EntityType type) {
		setListType(DataType.listOf(type));
		return this;
	}

	/**
	 * Sets the list's type (a list type, see DataType.listOf). Returns this.
	 */
	public EntityValueList withType(DataType type) {
		setListType(type);
		return this;
	}
}
