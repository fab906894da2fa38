/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

/** The primitive types of the entity data model. */
public enum EdmType {
    BINARY, BOOLEAN, BYTE, DATETIME, DATETIMEOFFSET, DECIMAL, DOUBLE, GUID, INT16, INT32, INT64, SBYTE, SINGLE, STRING,
    TIME;

    /** The type of a name such as "Edm.Int32"; STRING for an unknown name. */
    static EdmType fromName(String name) {
        String n = name == null ? "" : name.startsWith("Edm.") ? name.substring(4) : name;
        for (EdmType t : values()) {
            if (t.name().equalsIgnoreCase(n)) {
                return t;
            }
        }
        return STRING;
    }
}
