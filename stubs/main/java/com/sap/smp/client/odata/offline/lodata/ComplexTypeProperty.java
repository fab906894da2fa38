/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

/** A property whose value is of a complex type. */
public class ComplexTypeProperty {
    final String name;
    final String typeName;
    final boolean nullable;
    ComplexType complexType;

    ComplexTypeProperty(String name, String typeName, boolean nullable) {
        this.name = name;
        this.typeName = typeName;
        this.nullable = nullable;
    }

    public String getName() {
        return name;
    }

    public boolean isNullable() {
        return nullable;
    }

    public ComplexType getComplexType() {
        return complexType;
    }
}
