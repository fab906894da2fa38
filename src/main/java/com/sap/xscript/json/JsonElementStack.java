/*
 * A stack of open array or object frames, kept in an untyped list with the innermost frame last:
 * add pushes, last peeks and removeLast pops.
 */
package com.sap.xscript.json;

import com.sap.xscript.core.UntypedList;

/**
 * The open frames of a JsonElementStream, innermost last.
 */
class JsonElementStack {
	private UntypedList _untyped_ = new UntypedList();
	public JsonElementStack() {
	}
	public void add(JsonElementFrame frame) {
		this._untyped_.add(frame);
	}
	public JsonElementFrame last() {
		return (JsonElementFrame)this._untyped_.last();
	}
	public int length() {
		return this._untyped_.length();
	}
	public void removeLast() {
		this._untyped_.removeAt(this._untyped_.length() - 1);
	}
}
