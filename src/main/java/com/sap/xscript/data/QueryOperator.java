package com.sap.xscript.data;

/**
 * An operator of filter expressions. Its priority tells how loosely it binds: an expression is
 * split at the operator with the largest priority, so or binds loosest and the prefix operators
 * (code 10 is the negation "-") bind tightest.
 */
public class QueryOperator {
	/**
	 * The operators by name.
	 */
	public static final QueryOperatorMap operatorMap = QueryOperator.makeMap();
	private String name_;
	private int code_;
	private int priority_;
	private int arity_;
	private QueryOperator(String name, int code, int priority, int arity) {
		this.name_ = name;
		this.code_ = code;
		this.priority_ = priority;
		this.arity_ = arity;
	}
	/**
	 * The number of operands: 1 for a prefix operator, else 2.
	 */
	public int getArity() {
		return this.arity_;
	}
	public int getCode() {
		return this.code_;
	}
	public String getName() {
		return this.name_;
	}
	public int getPriority() {
		return this.priority_;
	}
	private static QueryOperatorMap makeMap() {
		String[] names = {"or", "and", "eq", "ne", "lt", "le", "gt", "ge", "has", "-", "not", "add", "sub", "mul", "div", "mod"};
		// Codes 16 and 17 are the lambda operators any and all, which are written as path/any(x:...).
		int[] codes = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 18};
		int[] priorities = {6, 5, 4, 4, 4, 4, 4, 4, 4, 1, 1, 3, 3, 2, 2, 2};
		QueryOperatorMap map = new QueryOperatorMap();
		for (int i = 0; i < names.length; i++) {
			map.set(names[i], new QueryOperator(names[i], codes[i], priorities[i], (priorities[i] == 1) ? 1 : 2));
		}
		return map;
	}
	@Override
	public String toString() {
		return this.name_;
	}
}
