/*
 * Turns a JsonElement tree into text in one CharBuffer through recursive writeElement calls that
 * branch on each element's type code. toString returns everything written so far, so successive
 * writeElement calls add to the same text. String values and object keys both go through quote.
 */
package com.sap.xscript.json;

import com.sap.xscript.core.CharBuffer;
import com.sap.xscript.core.UntypedList;

/**
 * Writes a JsonElement tree as compact JSON text. An object's members come first, then the
 * entries that optimized reading kept in its properties.
 */
public class JsonOutputStream {
	private CharBuffer buffer_ = new CharBuffer();
	private JsonOutputStream() {
	}
	public static JsonOutputStream withBuffer() {
		return new JsonOutputStream();
	}
	@Override
	public String toString() {
		return this.buffer_.toString();
	}
	public void writeElement(JsonElement element) {
		CharBuffer out = this.buffer_;
		// A Java null is written as the JSON null, both at top level and as an array item or
		// object value.
		if (element == null) {
			out.append("null");
			return;
		}
		switch (element.getType()) {
			case 1: {
				out.append(((JsonBoolean)element).getValue() ? "true" : "false");
				break;
			}
			case 2: {
				// The number's value is added without quotes.
				out.append(((JsonNumber)element).getValue());
				break;
			}
			case 3: {
				out.append(JsonOutputStream.quote(((JsonString)element).getValue()));
				break;
			}
			case 4: {
				UntypedList items = ((JsonArray)element).getUntypedList();
				out.add('[');
				for (int i = 0; i < items.length(); i++) {
					if (i != 0) {
						out.add(',');
					}
					this.writeElement((JsonElement)items.get(i));
				}
				out.add(']');
				break;
			}
			// Any other type code is treated as an object, and the cast throws CastException if
			// the element is not a JsonObject.
			default: {
				JsonObject object = Any_as_json_JsonObject.cast(element);
				JsonObject_EntryList entries = object.entries();
				// Properties are added after the entries, so they are written after the members.
				entries.addAll(object.getProperties());
				out.add('{');
				for (int i = 0; i < entries.length(); i++) {
					JsonObject_Entry entry = entries.get(i);
					if (i != 0) {
						out.add(',');
					}
					out.append(JsonOutputStream.quote(entry.getKey()));
					out.add(':');
					this.writeElement(entry.getValue());
				}
				out.add('}');
				break;
			}
		}
	}
	/**
	 * The text as a JSON string literal: '"', '\' and control characters are escaped.
	 */
	static String quote(String text) {
		CharBuffer out = new CharBuffer();
		out.add('"');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '"': out.append("\\\""); break;
				case '\\': out.append("\\\\"); break;
				case '\b': out.append("\\b"); break;
				case '\f': out.append("\\f"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				default: {
					// Other control characters below space are written as a backslash, a u and
					// four lowercase hex digits; for example, char 31 gives 001f after the u.
					if (c < ' ') {
						out.append(String.format("\\u%04x", Integer.valueOf(c)));
					} else {
						out.add(c);
					}
					break;
				}
			}
		}
		out.add('"');
		return out.toString();
	}
}
