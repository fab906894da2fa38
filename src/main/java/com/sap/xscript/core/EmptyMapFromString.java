package com.sap.xscript.core;

/**
 * The map of a shared empty object (JsonObject.empty).
 */
public class EmptyMapFromString extends MapFromString {
	public EmptyMapFromString() {
		super(0);
	}
}
