package com.sap.xscript.data;

/**
 * A reference to a parameter alias ("@name") in a key or a parameter, until the parser resolves
 * it from the query string's alias values.
 */
public class QueryAlias extends DataValue {
	private String alias_ = "";
	public QueryAlias() {
	}
	/**
	 * The name without '@'.
	 */
	public String getAlias() {
		return this.alias_;
	}
	@Override
	public DataType getDataType() {
		return BasicType.ANY_VALUE;
	}
	public void setAlias(String value) {
		this.alias_ = value;
	}
}
