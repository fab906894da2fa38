package com.sap.xscript.json;

import com.sap.xscript.core.CastException;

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
}
