package com.sap.xscript.data;

/**
 * A data type used as a value in a query (as the argument of isof or cast): its data type is
 * the type it names.
 */
public class QueryType extends DataValue {
	private DataType type_;
	public QueryType(DataType type) {
		this.type_ = type;
	}
	@Override
	public DataType getDataType() {
		return this.type_;
	}
}
