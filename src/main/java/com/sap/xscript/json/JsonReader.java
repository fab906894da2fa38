package com.sap.xscript.json;

/**
 * Reads JSON text into a JsonElement tree.
 */
public abstract class JsonReader {
	/**
	 * The element of the text (null for JSON null); text that is not one JSON element is a
	 * JsonException.
	 */
	public static JsonElement read(String text) {
		return JsonElement.parse(text);
	}
}
