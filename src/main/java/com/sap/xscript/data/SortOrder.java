package com.sap.xscript.data;

/**
 * The order of a sort item. The two instances are compared by identity.
 */
public final class SortOrder {
	public static final SortOrder ASCENDING = new SortOrder("asc");
	public static final SortOrder DESCENDING = new SortOrder("desc");
	private String name_;
	private SortOrder(String name) {
		this.name_ = name;
	}
	@Override
	public String toString() {
		return this.name_;
	}
}
