package com.sap.xscript.data;

/**
 * A source of characters that a reader pulls one at a time.
 */
public abstract class CharStream {
	/**
	 * The next character, or -1 at the end.
	 */
	public abstract int read();
}
