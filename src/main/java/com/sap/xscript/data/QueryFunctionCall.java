/*
 * Holds a query function and its argument values as one DataValue, so a call can appear wherever a
 * data value is expected. Both parts are returned exactly as given.
 */
package com.sap.xscript.data;

/**
 * A call of a query function with its arguments (type code 92).
 */
public class QueryFunctionCall extends DataValue {
	/**
	 * One shared type instance answers getDataType for every call, whatever its function.
	 */
	private static final DataType TYPE = new BasicType(92, "queryFunctionCall");
	private QueryFunction function_;
	private DataValueList arguments_;
	public QueryFunctionCall(QueryFunction function, DataValueList arguments) {
		this.function_ = function;
		this.arguments_ = arguments;
	}
	public DataValueList getCallArguments() {
		return this.arguments_;
	}
	@Override
	public DataType getDataType() {
		return QueryFunctionCall.TYPE;
	}
	public QueryFunction getQueryFunction() {
		return this.function_;
	}
}
