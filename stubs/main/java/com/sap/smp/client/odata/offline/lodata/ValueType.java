/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

/** Kind of a property value. */
public enum ValueType {
    NULL_TYPE, STRING_TYPE, BINARY_TYPE, BOOLEAN_TYPE, INT_TYPE, LONG_TYPE, DECIMAL_TYPE, DOUBLE_TYPE, DATETIME_TYPE,
    DATETIMEOFFSET_TYPE, TIME_TYPE, GUID_TYPE
}
