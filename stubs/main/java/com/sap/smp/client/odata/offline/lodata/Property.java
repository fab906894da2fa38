/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

/** A primitive property of an entity or complex type. */
public class Property {
    final String name;
    final EdmType type;
    final boolean nullable;
    boolean key;

    Property(String name, EdmType type, boolean nullable) {
        this.name = name;
        this.type = type;
        this.nullable = nullable;
    }

    public String getName() {
        return name;
    }

    public EdmType getType() {
        return type;
    }

    public boolean isKeyProperty() {
        return key;
    }

    public boolean isNullable() {
        return nullable;
    }
}
