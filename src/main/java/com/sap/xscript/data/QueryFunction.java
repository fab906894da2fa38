package com.sap.xscript.data;

import com.sap.xscript.core.CharBuffer;
import com.sap.xscript.core.IntFunction;

/**
 * A function of filter expressions. Code 1 is contains, which versions below 4.0 write as
 * substringof with its arguments swapped.
 */
public class QueryFunction {
	private static final QueryFunctionList functionList = new QueryFunctionList();
	private static final QueryFunctionMap functionMap = new QueryFunctionMap();
	static {
		String[] names = {"contains", "endswith", "startswith", "length", "indexof", "substring", "tolower", "toupper", "trim", "concat", "replace",
			"year", "month", "day", "hour", "minute", "second", "fractionalseconds", "totalseconds", "date", "time", "totaloffsetminutes", "now", "mindatetime", "maxdatetime",
			"round", "floor", "ceiling", "isof", "cast", "geo.distance", "geo.length", "geo.intersects"};
		for (int i = 0; i < names.length; i++) {
			QueryFunction function = new QueryFunction(names[i], i + 1);
			QueryFunction.functionList.add(function);
			QueryFunction.functionMap.set(names[i], function);
		}
	}
	private String name_;
	private int code_;
	private QueryFunction(String name, int code) {
		this.name_ = name;
		this.code_ = code;
	}
	/**
	 * The function with that code; an unknown code is a DataQueryException.
	 */
	public static QueryFunction forCode(int code) {
		if (code < 1 || code > QueryFunction.functionList.length()) {
			throw DataQueryException.withMessage(CharBuffer.join2("Unknown query function code: ", IntFunction.toString(code)));
		}
		return QueryFunction.functionList.get(code - 1);
	}
	/**
	 * The function with that name; an unknown name is a DataQueryException.
	 */
	public static QueryFunction forName(String name) {
		QueryFunction function = QueryFunction.functionMap.get(name);
		if (function == null) {
			throw DataQueryException.withMessage(CharBuffer.join2("Unknown query function: ", name));
		}
		return function;
	}
	public int getCode() {
		return this.code_;
	}
	public String getName() {
		return this.name_;
	}
	@Override
	public String toString() {
		return this.name_;
	}
}
