package com.sap.xscript.data;

/**
 * Base of the values that name a property: a property itself or a path of them.
 */
public abstract class PropertyPath extends DataValue {
}
