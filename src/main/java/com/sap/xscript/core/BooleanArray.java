package com.sap.xscript.core;

/**
 * A fixed-length array of booleans, all false at first.
 */
public class BooleanArray {
	private boolean[] values_;
	public BooleanArray(int length) {
		this.values_ = new boolean[length];
	}
	public boolean get(int index) {
		return this.values_[index];
	}
	public int length() {
		return this.values_.length;
	}
	public void set(int index, boolean value) {
		this.values_[index] = value;
	}
}
