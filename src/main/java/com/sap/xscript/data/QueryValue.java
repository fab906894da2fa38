package com.sap.xscript.data;

/**
 * A value as a query uses it: a property path, or another value wrapped (a literal, a filter, a
 * function or operator call), as sort items hold them.
 */
public class QueryValue extends DataValue {
	private DataValue value_;
	protected QueryValue() {
	}
	/**
	 * The wrapped value's type.
	 */
	@Override
	public DataType getDataType() {
		return this.unwrap().getDataType();
	}
	/**
	 * The wrapped value; a property path is its own value.
	 */
	public DataValue unwrap() {
		return (this.value_ == null) ? this : this.value_;
	}
	/**
	 * The value as a query value: a query value stays as it is, another value is wrapped.
	 */
	public static QueryValue wrap(DataValue value) {
		if (value instanceof QueryValue) {
			return (QueryValue)value;
		}
		QueryValue result = new QueryValue();
		result.value_ = value;
		return result;
	}
}
