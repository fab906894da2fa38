package com.sap.xscript.data;

/**
 * A key and value of a {@code QueryFunctionMap}.
 */
public class QueryFunctionMap_Entry {
}
