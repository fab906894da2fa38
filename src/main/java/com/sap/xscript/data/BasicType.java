/*
 * Defines a fixed set of shared BasicType instances, each passing a numeric code and a name to the
 * DataType constructor. Value classes return one of them from getDataType, for example BinaryValue
 * returns BINARY and BooleanValue returns BOOLEAN, so a value's type can be checked by reference.
 * The path types have no named constants and live only in the PATHS array.
 */
package com.sap.xscript.data;

/**
 * The basic (primitive) types. Each value class uses one of these instances, so types are
 * compared by identity.
 */
public class BasicType extends DataType {
	/**
	 * Codes rise in order but skip numbers, for example 14 to 18 and 27 to 31, so a code is not a
	 * position in any list of these constants.
	 */
	public static final BasicType STRING = new BasicType(1, "string");
	public static final BasicType BINARY = new BasicType(2, "binary");
	public static final BasicType BOOLEAN = new BasicType(3, "boolean");
	public static final BasicType CHAR = new BasicType(4, "char");
	public static final BasicType BYTE = new BasicType(5, "byte");
	public static final BasicType SHORT = new BasicType(6, "short");
	public static final BasicType INT = new BasicType(7, "int");
	public static final BasicType LONG = new BasicType(8, "long");
	public static final BasicType INTEGER = new BasicType(9, "integer");
	public static final BasicType DECIMAL = new BasicType(10, "decimal");
	public static final BasicType FLOAT = new BasicType(11, "float");
	public static final BasicType DOUBLE = new BasicType(12, "double");
	public static final BasicType UNSIGNED_BYTE = new BasicType(13, "unsignedByte");
	public static final BasicType UNSIGNED_SHORT = new BasicType(14, "unsignedShort");
	public static final BasicType GUID_VALUE = new BasicType(18, "guid");
	public static final BasicType STREAM = new BasicType(21, "stream");
	public static final BasicType LOCAL_DATE = new BasicType(22, "localDate");
	public static final BasicType LOCAL_TIME = new BasicType(23, "localTime");
	public static final BasicType LOCAL_DATE_TIME = new BasicType(24, "localDateTime");
	public static final BasicType GLOBAL_DATE_TIME = new BasicType(25, "globalDateTime");
	public static final BasicType DAY_TIME_DURATION = new BasicType(26, "dayTimeDuration");
	public static final BasicType YEAR_MONTH_DURATION = new BasicType(27, "yearMonthDuration");
	public static final BasicType GEOGRAPHY_VALUE = new BasicType(31, "geography");
	public static final BasicType GEOGRAPHY_POINT = new BasicType(32, "geographyPoint");
	public static final BasicType GEOGRAPHY_MULTI_POINT = new BasicType(33, "geographyMultiPoint");
	public static final BasicType GEOGRAPHY_LINE_STRING = new BasicType(34, "geographyLineString");
	public static final BasicType GEOGRAPHY_MULTI_LINE_STRING = new BasicType(35, "geographyMultiLineString");
	public static final BasicType GEOGRAPHY_POLYGON = new BasicType(36, "geographyPolygon");
	public static final BasicType GEOGRAPHY_MULTI_POLYGON = new BasicType(37, "geographyMultiPolygon");
	public static final BasicType GEOGRAPHY_COLLECTION = new BasicType(38, "geographyCollection");
	public static final BasicType GEOMETRY_VALUE = new BasicType(41, "geometry");
	public static final BasicType GEOMETRY_POINT = new BasicType(42, "geometryPoint");
	public static final BasicType GEOMETRY_MULTI_POINT = new BasicType(43, "geometryMultiPoint");
	public static final BasicType GEOMETRY_LINE_STRING = new BasicType(44, "geometryLineString");
	public static final BasicType GEOMETRY_MULTI_LINE_STRING = new BasicType(45, "geometryMultiLineString");
	public static final BasicType GEOMETRY_POLYGON = new BasicType(46, "geometryPolygon");
	public static final BasicType GEOMETRY_MULTI_POLYGON = new BasicType(47, "geometryMultiPolygon");
	public static final BasicType GEOMETRY_COLLECTION = new BasicType(48, "geometryCollection");
	/**
	 * ANY_VALUE, code 49, is the last named constant.
	 */
	public static final BasicType ANY_VALUE = new BasicType(49, "any");
	/**
	 * These are reached only by index within this package: index 0 is dataPath with code 80 and
	 * index 5 is anyPropertyPath with code 87, as codes 85 and 86 are skipped.
	 */
	static final BasicType[] PATHS = {new BasicType(80, "dataPath"), new BasicType(81, "propertyPath"), new BasicType(82, "navigationPath"), new BasicType(83, "annotationPath"), new BasicType(84, "modelElementPath"), new BasicType(87, "anyPropertyPath")};
	/**
	 * Package-private, so code outside com.sap.xscript.data cannot create basic types; a new
	 * instance is never identical to an existing constant, even with the same code and name.
	 */
	BasicType(int code, String name) {
		super(code, name);
	}
}
