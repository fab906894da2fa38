/*
 * Holds a day-time duration as a sign plus non-negative day, hour, minute, second and nanosecond
 * fields. Values are built by of or by parse, and toString writes them back. parse screens out a
 * few texts, matches the rest against a pattern and passes the captured numbers to of. of fixes
 * the sign at 0 when every field is zero. toString leaves out zero fields but always writes at
 * least one component.
 */
package com.sap.xscript.data;

import com.sap.xscript.core.CastException;
import com.sap.xscript.core.CharBuffer;

/**
 * A duration in days, hours, minutes and seconds (Edm.Duration), written [-]PnDTnHnMn[.f]S.
 * The sign is -1, 0 or 1; the fields are not negative.
 */
public class DayTimeDuration extends DataValue {
	private int sign_;
	private int days_;
	private int hours_;
	private int minutes_;
	private int seconds_;
	private int nanos_;
	private DayTimeDuration() {
	}
	public static DayTimeDuration castOptional(DataValue value) {
		return (value == null) ? null : DayTimeDuration.castRequired(value);
	}
	public static DayTimeDuration castRequired(DataValue value) {
		if (!(value instanceof DayTimeDuration)) {
			throw CastException.cannotCast(value, "com.sap.xscript.data.DayTimeDuration");
		}
		return (DayTimeDuration)value;
	}
	@Override
	public DataType getDataType() {
		return BasicType.DAY_TIME_DURATION;
	}
	public int getDays() {
		return this.days_;
	}
	public int getHours() {
		return this.hours_;
	}
	public int getMinutes() {
		return this.minutes_;
	}
	public int getNanos() {
		return this.nanos_;
	}
	public int getSeconds() {
		return this.seconds_;
	}
	public int getSign() {
		return this.sign_;
	}
	public static DayTimeDuration of(int sign, int days, int hours, int minutes, int seconds, int nanos) {
		DayTimeDuration d = new DayTimeDuration();
		d.days_ = days;
		d.hours_ = hours;
		d.minutes_ = minutes;
		d.seconds_ = seconds;
		d.nanos_ = nanos;
		// A zero duration always gets sign 0, whatever sign was passed; parse("-PT0S") gives sign
		// 0, and toString then writes "PT0S".
		d.sign_ = (days == 0 && hours == 0 && minutes == 0 && seconds == 0 && nanos == 0) ? 0 : ((sign < 0) ? -1 : 1);
		return d;
	}
	/**
	 * The duration of a [-]P[nD][T[nH][nM][n[.f]S]] text, or null if the text is not one.
	 */
	public static DayTimeDuration parse(String text) {
		// Every part of the pattern is optional, so "P", "-P" and any text ending in T would match
		// with nothing after the letter; they are refused here instead.
		if (text == null || text.equals("P") || text.equals("-P") || text.endsWith("T")) {
			return null;
		}
		// Groups 1 to 5 capture days, hours, minutes, whole seconds and the fraction, which reach
		// of as f[1] to f[5]; null means the text did not match.
		int[] f = GlobalDateTime.match(text, "(-?)P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)(\\.\\d{1,9})?S)?)?");
		if (f == null) {
			return null;
		}
		// The sign comes from the leading '-' rather than from group 1.
		return DayTimeDuration.of(text.startsWith("-") ? -1 : 1, f[1], f[2], f[3], f[4], f[5]);
	}
	@Override
	public String toString() {
		CharBuffer out = new CharBuffer();
		out.append((this.sign_ < 0) ? "-P" : "P");
		if (this.days_ != 0) {
			out.append(CharBuffer.join2(Integer.toString(this.days_), "D"));
		}
		// The time part is written when any time field is nonzero, or when days is zero, so "P1D"
		// gets no trailing T while a zero duration still gets one.
		if (this.hours_ != 0 || this.minutes_ != 0 || this.seconds_ != 0 || this.nanos_ != 0 || this.days_ == 0) {
			out.add('T');
			if (this.hours_ != 0) {
				out.append(CharBuffer.join2(Integer.toString(this.hours_), "H"));
			}
			if (this.minutes_ != 0) {
				out.append(CharBuffer.join2(Integer.toString(this.minutes_), "M"));
			}
			// Seconds are also written when hours and minutes are both zero, which gives the zero
			// duration "PT0S" rather than an empty "PT".
			if (this.seconds_ != 0 || this.nanos_ != 0 || (this.hours_ == 0 && this.minutes_ == 0)) {
				// formatTime supplies only the fraction after its dot; the whole seconds come from
				// Integer.toString, so 5 seconds and no nanos come out as "5S".
				String time = GlobalDateTime.formatTime(0, 0, this.seconds_, this.nanos_);
				String seconds = Integer.toString(this.seconds_);
				int dot = time.indexOf('.');
				out.append(CharBuffer.join3(seconds, (dot == -1) ? "" : time.substring(dot), "S"));
			}
		}
		return out.toString();
	}
}
