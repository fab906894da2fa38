package com.sap.xscript.json;

import com.sap.xscript.core.UntypedList;

/**
 * Represents an array in a {@code JsonElement} tree. Its items are JsonElements or null.
 */
public class JsonArray extends JsonElement {
	private UntypedList _untyped_;
	public JsonArray() {
		this(4);
	}
	public JsonArray(int capacity) {
		this._untyped_ = new UntypedList(capacity);
	}
	public void add(JsonElement item) {
		this._untyped_.add(item);
	}
	/**
	 * Returns the type of the element ({@code 4})
	 */
	@Override
	public int getType() {
		return 4;
	}
	public UntypedList getUntypedList() {
		return this._untyped_;
	}
}
