package com.sap.xscript.data;

import com.sap.xscript.core.CharBuffer;

/**
 * Internal helpers of the data model shared by the payload writers.
 */
public abstract class DataInternal2 {
	/**
	 * The OData name of the type: a basic type as its Edm name (legacy gives the V2/V3 names of
	 * dates, times and durations), prefixed with "Edm." when legacy or qualified is set; a
	 * structure or enum type by its qualified name; a list as Collection(item).
	 */
	public static String odataTypeName(DataType type, DataContext context, boolean legacy, boolean qualified) {
		if (type.isList()) {
			return CharBuffer.join3("Collection(", DataInternal2.odataTypeName(type.getItemType(), context, legacy, true), ")");
		}
		if (type instanceof StructureType) {
			return ((StructureType)type).getQualifiedName();
		}
		if (type instanceof EnumType) {
			return ((EnumType)type).getQualifiedName();
		}
		String name = DataInternal2.edmName(type.getCode(), legacy);
		if (name == null) {
			return type.getName();
		}
		return (legacy || qualified) ? CharBuffer.join2("Edm.", name) : name;
	}
	private static String edmName(int code, boolean legacy) {
		switch (code) {
			case 1: case 4: return "String";
			case 2: return "Binary";
			case 3: return "Boolean";
			case 5: return "SByte";
			case 6: return "Int16";
			case 7: case 14: return "Int32";
			case 8: return "Int64";
			case 9: case 10: return "Decimal";
			case 11: return "Single";
			case 12: return "Double";
			case 13: return "Byte";
			case 18: return "Guid";
			case 21: return "Stream";
			case 22: return legacy ? "DateTime" : "Date";
			case 23: return legacy ? "Time" : "TimeOfDay";
			case 24: return legacy ? "DateTime" : "DateTimeOffset";
			case 25: return "DateTimeOffset";
			case 26: case 27: return legacy ? "Time" : "Duration";
			case 49: return "PrimitiveType";
			default: break;
		}
		if (code >= 31 && code <= 48) {
			String[] shapes = {"", "Point", "MultiPoint", "LineString", "MultiLineString", "Polygon", "MultiPolygon", "Collection"};
			return CharBuffer.join2((code < 40) ? "Geography" : "Geometry", shapes[code % 10 - 1]);
		}
		return null;
	}
}
