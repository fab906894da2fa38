/*
 * Typed list of JsonObject_Entry items kept in the untyped list inherited from ListBase, with each
 * accessor casting elements back to JsonObject_Entry on the way out. Range copies go through
 * slice, which turns start and end into indices with startRange and endRange and copies that range
 * into a new list sized to fit. JsonElementStream keeps ordered object fields in these lists and
 * tests for the shared empty instance by identity.
 */
package com.sap.xscript.json;

import com.sap.xscript.core.GenericList;
import com.sap.xscript.core.UntypedList;
import com.sap.xscript.data.ListBase;

import java.util.Iterator;
import java.util.List;

public class JsonObject_EntryList extends ListBase implements Iterable<JsonObject_Entry> {
	/**
	 * Shared instance built with Integer.MIN_VALUE as capacity; JsonObject uses it as the default
	 * properties value, and readElement swaps in a new list before its first add instead of adding
	 * to it.
	 */
	public static final JsonObject_EntryList empty = new JsonObject_EntryList(Integer.MIN_VALUE);
	public JsonObject_EntryList() {
		// Default capacity of 4.
		this(4);
	}
	public JsonObject_EntryList(int capacity) {
		super(capacity);
	}
	public void add(JsonObject_Entry item) {
		this.getUntypedList().add(item);
	}
	public void addAll(JsonObject_EntryList list) {
		this.getUntypedList().addAll(list.getUntypedList());
	}
	public JsonObject_EntryList addThis(JsonObject_Entry item) {
		this.add(item);
		return this;
	}
	public JsonObject_EntryList copy() {
		// Copies the whole list, since slice(0) passes Integer.MAX_VALUE as end.
		return this.slice(0);
	}
	public JsonObject_Entry first() {
		return Any_as_json_JsonObject_Entry.cast(this.getUntypedList().first());
	}
	/**
	 * Wraps the given list in a GenericList, converts it to an untyped list and passes that to
	 * share, so elements that are not entries are dropped from the result.
	 */
	public static JsonObject_EntryList from(List<JsonObject_Entry> list) {
		return JsonObject_EntryList.share(new GenericList<JsonObject_Entry>(list).toAnyList());
	}
	public JsonObject_Entry get(int index) {
		return Any_as_json_JsonObject_Entry.cast(this.getUntypedList().get(index));
	}
	public boolean includes(JsonObject_Entry item) {
		return this.indexOf(item) != -1;
	}
	public int indexOf(JsonObject_Entry item) {
		return this.indexOf(item, 0);
	}
	public int indexOf(JsonObject_Entry item, int start) {
		return this.getUntypedList().indexOf(item, start);
	}
	public void insertAll(int index, JsonObject_EntryList list) {
		this.getUntypedList().insertAll(index, list.getUntypedList());
	}
	public void insertAt(int index, JsonObject_Entry item) {
		this.getUntypedList().insertAt(index, item);
	}
	@Override
	public Iterator<JsonObject_Entry> iterator() {
		// Iterates a GenericList built over this list by toGeneric.
		List<JsonObject_Entry> generic = this.toGeneric();
		return generic.iterator();
	}
	public JsonObject_Entry last() {
		return Any_as_json_JsonObject_Entry.cast(this.getUntypedList().last());
	}
	public int lastIndexOf(JsonObject_Entry item) {
		// Passes Integer.MAX_VALUE, the largest possible index, as start, so the bound is left to
		// the untyped list.
		return this.lastIndexOf(item, Integer.MAX_VALUE);
	}
	public int lastIndexOf(JsonObject_Entry item, int start) {
		return this.getUntypedList().lastIndexOf(item, start);
	}
	public void set(int index, JsonObject_Entry item) {
		this.getUntypedList().set(index, item);
	}
	/**
	 * Copies only the JsonObject_Entry elements into the result. `replace` becomes true if any
	 * element was skipped and is passed to shareWith. For example, [e1, "x", e2] gives [e1, e2] with
	 * replace = true.
	 */
	public static JsonObject_EntryList share(ListBase list) {
		UntypedList items = list.getUntypedList();
		int n = items.length();
		JsonObject_EntryList result = new JsonObject_EntryList(n);
		boolean replace = false;
		for (int i = 0; i < n; i++) {
			Object element = items.get(i);
			if (element instanceof JsonObject_Entry) {
				JsonObject_Entry item = (JsonObject_Entry)element;
				result.add(item);
			} else {
				replace = true;
			}
		}
		result.shareWith(list, replace);
		return result;
	}
	public JsonObject_Entry single() {
		return Any_as_json_JsonObject_Entry.cast(this.getUntypedList().single());
	}
	public JsonObject_EntryList slice(int start) {
		return this.slice(start, Integer.MAX_VALUE);
	}
	public JsonObject_EntryList slice(int start, int end) {
		UntypedList list = this.getUntypedList();
		int index = list.startRange(start);
		int limit = list.endRange(end);
		// When startRange and endRange return 1 and 3 unchanged, the new list gets capacity 2 and
		// receives the entries at indices 1 and 2.
		JsonObject_EntryList result = new JsonObject_EntryList(limit - index);
		result.getUntypedList().addRange(list, index, limit);
		return result;
	}
	
	public List<JsonObject_Entry> toGeneric() {
		return new GenericList<JsonObject_Entry>(this);
	}
}
