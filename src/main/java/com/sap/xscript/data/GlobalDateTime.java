/*
 * Keeps a validated UTC date-time and converts it from text, the system clock and day counts.
 * parse takes fields from match, checks them with isDate and isTime, subtracts the offset through
 * daysFromCivil and civilFromDays, and builds the result with of; now goes through civilFromDays
 * the same way. The package-level helpers also serve LocalDate, LocalDateTime and LocalTime.
 */
package com.sap.xscript.data;

import com.sap.xscript.core.CastException;
import com.sap.xscript.core.CharBuffer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A point in time (Edm.DateTimeOffset), kept in UTC and written yyyy-mm-ddThh:mm:ss[.fraction]Z.
 * Parsing a text with an offset moves the time to UTC.
 */
public class GlobalDateTime extends DataValue {
	/**
	 * Only of assigns these fields, after validation.
	 */
	private int year_;
	private int month_;
	private int day_;
	private int hour_;
	private int minute_;
	private int second_;
	private int nano_;
	private GlobalDateTime() {
	}
	public static GlobalDateTime castOptional(DataValue value) {
		return (value == null) ? null : GlobalDateTime.castRequired(value);
	}
	/**
	 * Null fails instanceof, so it throws here too.
	 */
	public static GlobalDateTime castRequired(DataValue value) {
		if (!(value instanceof GlobalDateTime)) {
			throw CastException.cannotCast(value, "com.sap.xscript.data.GlobalDateTime");
		}
		return (GlobalDateTime)value;
	}
	@Override
	public DataType getDataType() {
		return BasicType.GLOBAL_DATE_TIME;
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
	 * The UTC time of the fields; an invalid date or time is a CastException.
	 */
	public static GlobalDateTime of(int year, int month, int day, int hour, int minute, int second, int nano) {
		if (!GlobalDateTime.isDate(year, month, day) || !GlobalDateTime.isTime(hour, minute, second, nano)) {
			throw CastException.withMessage("Invalid date/time.");
		}
		GlobalDateTime t = new GlobalDateTime();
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
	 * The value itself: it is kept in UTC already.
	 */
	public GlobalDateTime normalize() {
		return this;
	}
	/**
	 * The current time.
	 */
	public static GlobalDateTime now() {
		// floorDiv and floorMod keep the millisecond of the day non-negative for instants before
		// 1970.
		long millis = System.currentTimeMillis();
		long days = Math.floorDiv(millis, 86400000L);
		int rest = (int)Math.floorMod(millis, 86400000L);
		int[] date = GlobalDateTime.civilFromDays(days);
		// Example: rest 45296789 gives 12:34:56 and 789000000 nanoseconds.
		return GlobalDateTime.of(date[0], date[1], date[2], rest / 3600000, rest / 60000 % 60, rest / 1000 % 60, rest % 1000 * 1000000);
	}
	/**
	 * The time of a yyyy-mm-ddThh:mm[:ss[.fraction]] text ending in Z or +hh:mm/-hh:mm, or null
	 * if the text is not one.
	 */
	public static GlobalDateTime parse(String text) {
		// f[0] to f[5] are year to second, f[6] the fraction in nanoseconds, and f[7] and f[8] the
		// offset hours and minutes; absent groups, as with Z, read as 0.
		int[] f = GlobalDateTime.match(text, "(-?\\d{4,})-(\\d\\d)-(\\d\\d)T(\\d\\d):(\\d\\d)(?::(\\d\\d)(\\.\\d{1,9})?)?(?:Z|([+-]\\d\\d):(\\d\\d))");
		if (f == null || !GlobalDateTime.isDate(f[0], f[1], f[2]) || !GlobalDateTime.isTime(f[3], f[4], f[5], f[6]) || f[8] > 59) {
			return null;
		}
		// Parsing -00 loses its sign, so the sign is also read from the offset's first character,
		// six from the end: +05:30 gives 330 and -00:30 gives -30.
		int offset = f[7] * 60 + ((f[7] < 0 || (text.charAt(text.length() - 6) == '-')) ? -f[8] : f[8]);
		// Local minutes since 1970-01-01 minus the offset give UTC; 2020-01-01T00:15+01:00 lands
		// 45 minutes before that day, so floorDiv steps back to 2019-12-31 at 23:15.
		long minutes = GlobalDateTime.daysFromCivil(f[0], f[1], f[2]) * 1440L + f[3] * 60 + f[4] - offset;
		long days = Math.floorDiv(minutes, 1440L);
		int rest = (int)Math.floorMod(minutes, 1440L);
		int[] date = GlobalDateTime.civilFromDays(days);
		return GlobalDateTime.of(date[0], date[1], date[2], rest / 60, rest % 60, f[5], f[6]);
	}
	/**
	 * The same fields as a local date and time (in UTC).
	 */
	public LocalDateTime toLocal() {
		return LocalDateTime.of(this.year_, this.month_, this.day_, this.hour_, this.minute_, this.second_, this.nano_);
	}
	@Override
	public String toString() {
		// Seconds are always written, so a parsed 10:00Z prints as 10:00:00Z.
		return CharBuffer.join4(GlobalDateTime.formatDate(this.year_, this.month_, this.day_), "T", GlobalDateTime.formatTime(this.hour_, this.minute_, this.second_, this.nano_), "Z");
	}
	/**
	 * Counts days from 1970-01-01 with years starting in March, which puts the leap day last;
	 * 146097 is the number of days in 400 years. For 1970-01-01: y is 1969, era 4, yoe 369, doy
	 * 306 and doe 135080, and 4*146097+135080 is 719468, so the result is 0.
	 */
	static long daysFromCivil(int year, int month, int day) {
		long y = (month <= 2) ? year - 1 : year;
		long era = Math.floorDiv(y, 400L);
		long yoe = y - era * 400;
		long doy = (153 * (month + ((month > 2) ? -3 : 9)) + 2) / 5 + day - 1;
		long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
		return era * 146097 + doe - 719468;
	}
	/**
	 * Reverses daysFromCivil into {year, month, day}; the March-based month index mp 0 to 11 maps
	 * to March through February, and January and February belong to the next year.
	 */
	static int[] civilFromDays(long days) {
		long z = days + 719468;
		long era = Math.floorDiv(z, 146097L);
		long doe = z - era * 146097;
		long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
		long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
		long mp = (5 * doy + 2) / 153;
		int day = (int)(doy - (153 * mp + 2) / 5 + 1);
		int month = (int)((mp < 10) ? mp + 3 : mp - 9);
		return new int[] {(int)(yoe + era * 400 + ((month <= 2) ? 1 : 0)), month, day};
	}
	/**
	 * 1 (Monday) to 7 (Sunday).
	 */
	static int dayOfWeek(int year, int month, int day) {
		// Day 0 is a Thursday: (0+3) mod 7 + 1 gives 4.
		return (int)Math.floorMod(GlobalDateTime.daysFromCivil(year, month, day) + 3, 7L) + 1;
	}
	static int dayOfYear(int year, int month, int day) {
		// January 1 gives 1; December 31 gives 366 in a leap year.
		return (int)(GlobalDateTime.daysFromCivil(year, month, day) - GlobalDateTime.daysFromCivil(year, 1, 1)) + 1;
	}
	static String formatDate(int year, int month, int day) {
		// Year -44 is written as -0044.
		return CharBuffer.join5((year < 0) ? CharBuffer.join2("-", GlobalDateTime.pad(-year, 4)) : GlobalDateTime.pad(year, 4), "-", GlobalDateTime.pad(month, 2), "-", GlobalDateTime.pad(day, 2));
	}
	/**
	 * hh:mm:ss, with the fraction of a second (no trailing zeros) when there is one.
	 */
	static String formatTime(int hour, int minute, int second, int nano) {
		String time = CharBuffer.join5(GlobalDateTime.pad(hour, 2), ":", GlobalDateTime.pad(minute, 2), ":", GlobalDateTime.pad(second, 2));
		if (nano != 0) {
			// Nine digits keep leading zeros: nano 1000 writes .000001 and nano 500000000 writes
			// .5.
			String fraction = GlobalDateTime.pad(nano, 9);
			while (fraction.endsWith("0")) {
				fraction = fraction.substring(0, fraction.length() - 1);
			}
			time = CharBuffer.join3(time, ".", fraction);
		}
		return time;
	}
	static boolean isDate(int year, int month, int day) {
		if (month < 1 || month > 12 || day < 1) {
			return false;
		}
		int[] days = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
		// Java's % gives 0 for negative multiples as well, so negative years follow the same leap
		// rule.
		boolean leap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
		return day <= ((month == 2 && leap) ? 29 : days[month - 1]);
	}
	static boolean isTime(int hour, int minute, int second, int nano) {
		return hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59 && second >= 0 && second <= 59 && nano >= 0 && nano <= 999999999;
	}
	/**
	 * The groups of a whole match as numbers (a group starting with '.' as nanoseconds, a missing
	 * group as 0), or null if the text does not match.
	 */
	static int[] match(String text, String regex) {
		if (text == null) {
			return null;
		}
		Matcher m = Pattern.compile(regex).matcher(text);
		if (!m.matches()) {
			return null;
		}
		int[] fields = new int[m.groupCount()];
		for (int i = 0; i < fields.length; i++) {
			String g = m.group(i + 1);
			if (g == null || g.length() == 0 || g.equals("-")) {
				fields[i] = 0;
			} else if (g.startsWith(".")) {
				// Digits are padded on the right to nine: .5 becomes 500000000.
				fields[i] = Integer.parseInt((g.substring(1) + "00000000").substring(0, 9));
			} else {
				try {
					// A number too large for int, such as an overlong year, rejects the whole
					// text.
					fields[i] = Integer.parseInt(g.startsWith("+") ? g.substring(1) : g);
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}
		return fields;
	}
	private static String pad(int value, int width) {
		String s = Integer.toString(value);
		while (s.length() < width) {
			s = CharBuffer.join2("0", s);
		}
		return s;
	}
}
