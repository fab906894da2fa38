package com.sap.xscript.data;

/**
 * A range of token positions, from start up to end (excluding).
 */
public class QueryTokenRange {
	private int start_ = 0;
	private int end_ = 0;
	private QueryTokenRange() {
	}
	public int getEnd() {
		return this.end_;
	}
	public int getStart() {
		return this.start_;
	}
	public static QueryTokenRange of(int start, int end) {
		QueryTokenRange range = new QueryTokenRange();
		range.start_ = start;
		range.end_ = end;
		return range;
	}
}
