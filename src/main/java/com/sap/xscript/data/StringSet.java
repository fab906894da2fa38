/*
 * Keeps strings as keys of a string-keyed map, each mapped to itself; has checks only whether the
 * key is present.
 */
package com.sap.xscript.data;

import com.sap.xscript.core.MapFromString;

/**
 * A set of strings, in insertion order.
 */
public class StringSet {
	private MapFromString _untyped_;
	public StringSet() {
		this._untyped_ = new MapFromString(16);
	}
	public void add(String value) {
		this._untyped_.setWithString(value, value);
	}
	public boolean has(String value) {
		return this._untyped_.hasWithString(value);
	}
}
