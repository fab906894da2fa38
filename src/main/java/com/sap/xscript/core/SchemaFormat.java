/*
 * Parses XML Schema lexical forms into boxed Java values. Each to method calls its parse method
 * and turns null into a CastException that names the target type. Integer forms are checked by
 * NumberParser or a regular expression before any Java parser runs, and noPlus strips a leading
 * plus first. parseUnsignedByte and parseUnsignedShort reuse parseInt and then narrow the range,
 * and parseFloat reuses parseDouble.
 */
package com.sap.xscript.core;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Reads XML Schema lexical forms. The parse methods give null for a text that is not of the type
 * (or out of its range); the to methods throw CastException instead.
 */
public abstract class SchemaFormat {
	public static Boolean parseBoolean(String s) {
		// Only these four exact forms are accepted; case and spaces matter, so "TRUE" or " true"
		// gives null.
		if ("true".equals(s) || "1".equals(s)) {
			return Boolean.TRUE;
		}
		if ("false".equals(s) || "0".equals(s)) {
			return Boolean.FALSE;
		}
		return null;
	}
	public static Byte parseByte(String s) {
		return NumberParser.isByte(s) ? Byte.valueOf(Byte.parseByte(SchemaFormat.noPlus(s))) : null;
	}
	public static Short parseShort(String s) {
		return NumberParser.isShort(s) ? Short.valueOf(Short.parseShort(SchemaFormat.noPlus(s))) : null;
	}
	public static Integer parseInt(String s) {
		return NumberParser.isInt(s) ? Integer.valueOf(Integer.parseInt(SchemaFormat.noPlus(s))) : null;
	}
	public static Long parseLong(String s) {
		return NumberParser.isLong(s) ? Long.valueOf(Long.parseLong(SchemaFormat.noPlus(s))) : null;
	}
	public static Integer parseUnsignedByte(String s) {
		Integer v = SchemaFormat.parseInt(s);
		// The range is checked after parsing as an int, so "256" and "-1" give null while "+255"
		// gives 255.
		return (v != null && v.intValue() >= 0 && v.intValue() <= 255) ? v : null;
	}
	public static Integer parseUnsignedShort(String s) {
		Integer v = SchemaFormat.parseInt(s);
		return (v != null && v.intValue() >= 0 && v.intValue() <= 65535) ? v : null;
	}
	public static BigInteger parseInteger(String s) {
		if (s == null || !s.matches("[+-]?[0-9]+")) {
			return null;
		}
		return new BigInteger(SchemaFormat.noPlus(s));
	}
	/**
	 * A decimal has digits with an optional fraction and no exponent.
	 */
	public static BigDecimal parseDecimal(String s) {
		// Accepts "5.", ".5" and "+1.0", but rejects "." alone and exponents such as "1e3".
		if (s == null || !s.matches("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)")) {
			return null;
		}
		return new BigDecimal(SchemaFormat.noPlus(s));
	}
	public static Float parseFloat(String s) {
		Double d = SchemaFormat.parseDouble(s);
		if (d == null) {
			return null;
		}
		float f = (float)d.doubleValue();
		// A finite double beyond float range, such as 1e39, becomes infinite when narrowed and is
		// rejected; "INF" still passes because the double was already infinite.
		if (Float.isInfinite(f) && !Double.isInfinite(d.doubleValue())) {
			return null;
		}
		return Float.valueOf(f);
	}
	/**
	 * Accepts INF, -INF and NaN besides decimal and exponent forms; a finite text out of range is
	 * null.
	 */
	public static Double parseDouble(String s) {
		// The special names are matched exactly before the regular expression, which would reject
		// them; "+INF" is also taken, but "inf" and "-NaN" give null.
		if ("INF".equals(s) || "+INF".equals(s)) {
			return Double.valueOf(Double.POSITIVE_INFINITY);
		}
		if ("-INF".equals(s)) {
			return Double.valueOf(Double.NEGATIVE_INFINITY);
		}
		if ("NaN".equals(s)) {
			return Double.valueOf(Double.NaN);
		}
		if (s == null || !s.matches("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)([eE][+-]?[0-9]+)?")) {
			return null;
		}
		double d = Double.parseDouble(s);
		// For a finite text beyond double range, such as "1e400", parseDouble returns infinity,
		// which is reported as null.
		return Double.isInfinite(d) ? null : Double.valueOf(d);
	}
	public static int toInt(String s) {
		Integer v = SchemaFormat.parseInt(s);
		if (v == null) {
			throw CastException.cannotCast(s, "int");
		}
		return v.intValue();
	}
	public static long toLong(String s) {
		Long v = SchemaFormat.parseLong(s);
		if (v == null) {
			throw CastException.cannotCast(s, "long");
		}
		return v.longValue();
	}
	public static double toDouble(String s) {
		Double v = SchemaFormat.parseDouble(s);
		if (v == null) {
			throw CastException.cannotCast(s, "double");
		}
		return v.doubleValue();
	}
	public static BigInteger toInteger(String s) {
		BigInteger v = SchemaFormat.parseInteger(s);
		if (v == null) {
			throw CastException.cannotCast(s, "integer");
		}
		return v;
	}
	public static BigDecimal toDecimal(String s) {
		BigDecimal v = SchemaFormat.parseDecimal(s);
		if (v == null) {
			throw CastException.cannotCast(s, "decimal");
		}
		return v;
	}
	private static String noPlus(String s) {
		return s.startsWith("+") ? s.substring(1) : s;
	}
}
