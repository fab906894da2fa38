package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * A time of day without date or time zone (Edm.TimeOfDay), written hh:mm:ss[.fraction].
 */
public class LocalTime extends DataValue {
	private int hour_;
	private int minute_;
	private int second_;
	private int nano_;
	private LocalTime() {
	}
	public static LocalTime castOptional(DataValue value) {
		return (value == null) ? null : LocalTime.castRequired(value);
	}
	public static LocalTime castRequired(DataValue value) {
		if (!(value instanceof LocalTime)) {
			throw CastException.cannotCast(value, "com.sap.xscript.data.LocalTime");
		}
		return (LocalTime)value;
	}
	@Override
	public DataType getDataType() {
		return BasicType.LOCAL_TIME;
	}
	public int getHour() {
		return this.hour_;
	}
	public int getMinute() {
		return this.minute_;
	}
	public int getNano() {
		return this.nano_;
	}
	public int getSecond() {
		return this.second_;
	}
	/**
	 * A field out of its range (hour 0 to 23, minute and second 0 to 59) is a CastException.
	 */
	public static LocalTime of(int hour, int minute, int second, int nano) {
		if (!GlobalDateTime.isTime(hour, minute, second, nano)) {
			throw CastException.withMessage("Invalid time of day.");
		}
		LocalTime t = new LocalTime();
		t.hour_ = hour;
		t.minute_ = minute;
		t.second_ = second;
		t.nano_ = nano;
		return t;
	}
	/**
	 * The time of an hh:mm[:ss[.fraction]] text, or null if the text is not a valid time.
	 */
	public static LocalTime parse(String text) {
		int[] f = GlobalDateTime.match(text, "(\\d\\d):(\\d\\d)(?::(\\d\\d)(\\.\\d{1,9})?)?");
		return (f == null || !GlobalDateTime.isTime(f[0], f[1], f[2], f[3])) ? null : LocalTime.of(f[0], f[1], f[2], f[3]);
	}
	@Override
	public String toString() {
		return GlobalDateTime.formatTime(this.hour_, this.minute_, this.second_, this.nano_);
	}
}
