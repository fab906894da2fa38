package com.sap.xscript.json;

import com.sap.xscript.core.CharBuffer;

/**
 * A token of JSON text: null (0), boolean (1), number (2), string (3), ':' (4), ',' (5), '[' (6),
 * ']' (7), '{' (8), '}' (9), or the end of the text (-1).
 */
public abstract class JsonToken {
	/**
	 * Returns the type of the token, used for pattern matching based on kind
	 */
	public abstract int getType();
	/**
	 * Throws a JsonException saying what was expected in place of this token.
	 */
	public void throwExpected(String what) {
		String found = (this.getType() == -1) ? "end of input" : CharBuffer.join3("'", this.toString(), "'");
		throw JsonException.withMessage(CharBuffer.join5("Expected '", what, "', found ", found, "."));
	}
}
