package com.sap.xscript.json;

import com.sap.xscript.core.CastException;
import com.sap.xscript.data.DataContext;
import com.sap.xscript.data.DataValue;
import com.sap.xscript.data.ListBase;
import com.sap.xscript.data.PropertyInfo;
import com.sap.xscript.data.PropertyInfoList;
import com.sap.xscript.data.StructureBase;
import com.sap.xscript.data.StructureType;

/**
 * Conversions between JSON elements and values.
 */
public abstract class JsonValue {
	/**
	 * A JsonString for the text, or null (JSON null) for null.
	 */
	public static JsonElement fromString(String value) {
		return (value == null) ? null : JsonString.of(value);
	}
	/**
	 * The text of a JsonString, or null for null. Another element is a JsonException wrapping a
	 * CastException.
	 */
	public static String toString(JsonElement element) {
		if (element == null) {
			return null;
		}
		if (!(element instanceof JsonString)) {
			throw JsonException.withCause(CastException.cannotCast(element, "com.sap.xscript.json.JsonString"));
		}
		return ((JsonString)element).getValue();
	}
	/**
	 * The value as JSON: a structure as an object of its structural properties that have values,
	 * a list as an array, booleans and finite numbers as such, null as JSON null, and any other
	 * value as a string of its text.
	 */
	public static JsonElement fromDataValue(DataValue value, DataContext context) {
		if (value == null) {
			return null;
		} else if (value instanceof StructureBase) {
			StructureBase structure = (StructureBase)value;
			JsonObject object = new JsonObject();
			PropertyInfoList properties = ((StructureType)structure.getDataType()).getStructuralProperties();
			for (int i = 0; i < properties.length(); i++) {
				PropertyInfo property = properties.get(i);
				if (structure.hasDataValue(property)) {
					object.set(property.getName(), JsonValue.fromDataValue(structure.getOptionalValue(property), context));
				}
			}
			return object;
		} else if (value instanceof ListBase) {
			ListBase list = (ListBase)value;
			JsonArray array = new JsonArray(list.length());
			for (int i = 0; i < list.length(); i++) {
				array.add(JsonValue.fromDataValue((DataValue)list.getUntypedList().get(i), context));
			}
			return array;
		}
		int code = value.getTypeCode();
		String text = value.toString();
		if (code == 3) {
			return JsonBoolean.of(text.equals("true"));
		} else if (code >= 5 && code <= 14 && !text.equals("NaN") && !text.endsWith("INF")) {
			return JsonNumber.of(text);
		}
		return JsonString.of(text);
	}
}
