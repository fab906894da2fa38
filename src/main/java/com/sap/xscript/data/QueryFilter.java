package com.sap.xscript.data;

/**
 * A filter: a boolean-valued query value (type code 91).
 */
public class QueryFilter extends DataValue {
	private static final DataType TYPE = new BasicType(91, "queryFilter");
	private DataValue value_;
	private QueryFilter() {
	}
	/**
	 * This filter and the other, combined with the operator and.
	 */
	public QueryFilter and(QueryFilter other) {
		return QueryFilter.from(new QueryOperatorCall(QueryOperator.operatorMap.get("and"), new DataValueList().addNullable(this.value_).addNullable(other.getValue())));
	}
	public static QueryFilter from(DataValue value) {
		QueryFilter filter = new QueryFilter();
		filter.value_ = value;
		return filter;
	}
	@Override
	public DataType getDataType() {
		return QueryFilter.TYPE;
	}
	public DataValue getValue() {
		return this.value_;
	}
}
