package com.sap.xscript.data;

/**
 * Base of the values that name a property: a property itself or a path of them. As query values
 * they can be selected, expanded, sorted by and compared.
 */
public abstract class PropertyPath extends QueryValue {
	/**
	 * The path that this names.
	 */
	public abstract DataPath toPath();
}
