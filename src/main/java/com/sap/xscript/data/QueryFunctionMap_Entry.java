package com.sap.xscript.data;

/**
 * A key and value of a {@code QueryFunctionMap}.
 */
public class QueryFunctionMap_Entry {
	private String key_;
	private QueryFunction value_;
	public QueryFunctionMap_Entry() {
	}
	public void setValue(QueryFunction value) {
		this.value_ = value;
	}
}
