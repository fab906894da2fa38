package com.sap.xscript.data;

import com.sap.xscript.core.CharBuffer;

/**
 * A duration in years and months, written [-]PnYnM. The sign is -1, 0 or 1.
 */
public class YearMonthDuration extends DataValue {
	private int sign_;
	private int years_;
	private int months_;
	private YearMonthDuration() {
	}
	@Override
	public DataType getDataType() {
		return BasicType.YEAR_MONTH_DURATION;
	}
	public int getMonths() {
		return this.months_;
	}
	public int getSign() {
		return this.sign_;
	}
	public int getYears() {
		return this.years_;
	}
	public static YearMonthDuration of(int sign, int years, int months) {
		YearMonthDuration d = new YearMonthDuration();
		d.years_ = years;
		d.months_ = months;
		d.sign_ = (years == 0 && months == 0) ? 0 : ((sign < 0) ? -1 : 1);
		return d;
	}
	/**
	 * The duration of a [-]P[nY][nM] text, or null if the text is not one.
	 */
	public static YearMonthDuration parse(String text) {
		if (text == null || text.equals("P") || text.equals("-P")) {
			return null;
		}
		int[] f = GlobalDateTime.match(text, "(-?)P(?:(\\d+)Y)?(?:(\\d+)M)?");
		return (f == null) ? null : YearMonthDuration.of(text.startsWith("-") ? -1 : 1, f[1], f[2]);
	}
	@Override
	public String toString() {
		return CharBuffer.join5((this.sign_ < 0) ? "-P" : "P", Integer.toString(this.years_), "Y", Integer.toString(this.months_), "M");
	}
}
