package com.sap.xscript.data;

/**
 * Base of every value in the data model: scalars, structures, lists and query values.
 */
public abstract class DataValue {
}
