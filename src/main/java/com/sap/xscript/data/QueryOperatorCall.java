/*
 * Pairs a query operator with its argument list as a data value; both are stored as given, and
 * every instance reports the one shared basic type with code 93.
 */
package com.sap.xscript.data;

/**
 * A use of a query operator with its operands (type code 93).
 */
public class QueryOperatorCall extends DataValue {
	private static final DataType TYPE = new BasicType(93, "queryOperatorCall");
	private QueryOperator operator_;
	private DataValueList arguments_;
	public QueryOperatorCall(QueryOperator operator, DataValueList arguments) {
		this.operator_ = operator;
		this.arguments_ = arguments;
	}
	public DataValueList getCallArguments() {
		return this.arguments_;
	}
	@Override
	public DataType getDataType() {
		return QueryOperatorCall.TYPE;
	}
	public QueryOperator getQueryOperator() {
		return this.operator_;
	}
}
