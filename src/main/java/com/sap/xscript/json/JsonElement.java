package com.sap.xscript.json;

/**
 * Base of the JSON tree: JsonBoolean (1), JsonNumber (2), JsonString (3), JsonArray (4) and
 * JsonObject (5). A JSON null is a Java null.
 */
public abstract class JsonElement {
	/**
	 * Returns the type of the element, used for pattern matching based on kind
	 */
	public abstract int getType();
	/**
	 * Reads one element from the text; anything after it but white space is a JsonException.
	 */
	public static JsonElement parse(String text) {
		JsonTokenStream tokens = JsonTokenStream.fromString(text);
		JsonElement element = JsonElementStream.fromTokens(tokens).readElement();
		JsonToken next = tokens.read();
		if (next.getType() != -1) {
			next.throwExpected("end of input");
		}
		return element;
	}
	/**
	 * The element as JSON text.
	 */
	@Override
	public String toString() {
		JsonOutputStream output = JsonOutputStream.withBuffer();
		output.writeElement(this);
		return output.toString();
	}
}
