package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * A calendar date without time of day or time zone (Edm.Date), written yyyy-mm-dd.
 */
public class LocalDate extends DataValue {
	private int year_;
	private int month_;
	private int day_;
	private LocalDate() {
	}
	public static LocalDate castOptional(DataValue value) {
		return (value == null) ? null : LocalDate.castRequired(value);
	}
	public static LocalDate castRequired(DataValue value) {
		if (!(value instanceof LocalDate)) {
			throw CastException.cannotCast(value, "com.sap.xscript.data.LocalDate");
		}
		return (LocalDate)value;
	}
	@Override
	public DataType getDataType() {
		return BasicType.LOCAL_DATE;
	}
	public int getDay() {
		return this.day_;
	}
	public int getMonth() {
		return this.month_;
	}
	public int getYear() {
		return this.year_;
	}
	/**
	 * A month outside 1 to 12 or a day outside the month is a CastException.
	 */
	public static LocalDate of(int year, int month, int day) {
		if (!GlobalDateTime.isDate(year, month, day)) {
			throw CastException.withMessage("Invalid date.");
		}
		LocalDate d = new LocalDate();
		d.year_ = year;
		d.month_ = month;
		d.day_ = day;
		return d;
	}
	/**
	 * The date of a yyyy-mm-dd text, or null if the text is not a valid date.
	 */
	public static LocalDate parse(String text) {
		int[] f = GlobalDateTime.match(text, "(-?\\d{4,})-(\\d\\d)-(\\d\\d)");
		return (f == null || !GlobalDateTime.isDate(f[0], f[1], f[2])) ? null : LocalDate.of(f[0], f[1], f[2]);
	}
	@Override
	public String toString() {
		return GlobalDateTime.formatDate(this.year_, this.month_, this.day_);
	}
}
