package com.sap.xscript.core;

import java.util.Iterator;
import java.util.Map;

/**
 * Walks a MapFromString in insertion order: next() moves to the following entry and tells
 * whether there is one.
 */
public class MapIteratorFromString {
	private Iterator<Map.Entry<String, Object>> iterator_;
	private Map.Entry<String, Object> entry_;
	MapIteratorFromString(Iterator<Map.Entry<String, Object>> iterator) {
		this.iterator_ = iterator;
	}
	public String getKey() {
		return this.entry_.getKey();
	}
	public Object getValue() {
		return this.entry_.getValue();
	}
	public boolean next() {
		if (this.iterator_.hasNext()) {
			this.entry_ = this.iterator_.next();
			return true;
		}
		this.entry_ = null;
		return false;
	}
}
