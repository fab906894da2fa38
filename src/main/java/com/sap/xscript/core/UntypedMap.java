package com.sap.xscript.core;

/**
 * Common type of the untyped maps.
 */
public interface UntypedMap {
	int size();
	void clear();
}
