/*
 * Holds a date and time of day with no offset, validated on creation. Parsing, checks and
 * formatting reuse GlobalDateTime's package helpers, so both types accept and write the same date
 * and time forms. toGlobal appends an offset to this value's text and hands it to
 * GlobalDateTime.parse, which converts the result to UTC.
 */
package com.sap.xscript.data;

import com.sap.xscript.core.CastException;
import com.sap.xscript.core.CharBuffer;

/**
 * A date and time of day without time zone (Edm.DateTime of OData V2), written
 * yyyy-mm-ddThh:mm:ss[.fraction].
 */
public class LocalDateTime extends DataValue {
	/**
	 * Only of assigns these fields, after isDate and isTime pass.
	 */
	private int year_;
	private int month_;
	private int day_;
	private int hour_;
	private int minute_;
	private int second_;
	private int nano_;
	private LocalDateTime() {
	}
	public static LocalDateTime castOptional(DataValue value) {
		return (value == null) ? null : LocalDateTime.castRequired(value);
	}
	public static LocalDateTime castRequired(DataValue value) {
		if (!(value instanceof LocalDateTime)) {
			throw CastException.cannotCast(value, "com.sap.xscript.data.LocalDateTime");
		}
		return (LocalDateTime)value;
	}
	@Override
	public DataType getDataType() {
		return BasicType.LOCAL_DATE_TIME;
	}
	public int getDay() {
		return this.day_;
	}
	public int getDayOfWeek() {
		return GlobalDateTime.dayOfWeek(this.year_, this.month_, this.day_);
	}
	public int getDayOfYear() {
		return GlobalDateTime.dayOfYear(this.year_, this.month_, this.day_);
	}
	public int getHour() {
		return this.hour_;
	}
	public int getMinute() {
		return this.minute_;
	}
	public int getMonth() {
		return this.month_;
	}
	public int getNano() {
		return this.nano_;
	}
	public int getSecond() {
		return this.second_;
	}
	public int getYear() {
		return this.year_;
	}
	/**
	 * Fields are stored as given, with no time-zone shift.
	 */
	public static LocalDateTime of(int year, int month, int day, int hour, int minute, int second, int nano) {
		if (!GlobalDateTime.isDate(year, month, day) || !GlobalDateTime.isTime(hour, minute, second, nano)) {
			throw CastException.withMessage("Invalid date/time.");
		}
		LocalDateTime t = new LocalDateTime();
		t.year_ = year;
		t.month_ = month;
		t.day_ = day;
		t.hour_ = hour;
		t.minute_ = minute;
		t.second_ = second;
		t.nano_ = nano;
		return t;
	}
	/**
	 * The value of a yyyy-mm-ddThh:mm[:ss[.fraction]] text, or null if the text is not one.
	 */
	public static LocalDateTime parse(String text) {
		// The same pattern as GlobalDateTime.parse without the Z or offset part, so a text
		// carrying a zone suffix does not match and yields null.
		int[] f = GlobalDateTime.match(text, "(-?\\d{4,})-(\\d\\d)-(\\d\\d)T(\\d\\d):(\\d\\d)(?::(\\d\\d)(\\.\\d{1,9})?)?");
		if (f == null || !GlobalDateTime.isDate(f[0], f[1], f[2]) || !GlobalDateTime.isTime(f[3], f[4], f[5], f[6])) {
			return null;
		}
		return LocalDateTime.of(f[0], f[1], f[2], f[3], f[4], f[5], f[6]);
	}
	/**
	 * The point in time of this local time at the offset (minutes east of UTC).
	 */
	public GlobalDateTime toGlobal(int offsetMinutes) {
		// The offset is written out as text so that parse applies it: -90 becomes -01:30 and 330
		// becomes +05:30. The result is this time minus the offset, in UTC.
		int minutes = Math.abs(offsetMinutes);
		String offset = String.format(java.util.Locale.ROOT, "%s%02d:%02d", (offsetMinutes < 0) ? "-" : "+", minutes / 60, minutes % 60);
		return GlobalDateTime.parse(CharBuffer.join2(this.toString(), offset));
	}
	@Override
	public String toString() {
		// Seconds are always written, so a parsed 10:00 prints as 10:00:00.
		return CharBuffer.join3(GlobalDateTime.formatDate(this.year_, this.month_, this.day_), "T", GlobalDateTime.formatTime(this.hour_, this.minute_, this.second_, this.nano_));
	}
}
