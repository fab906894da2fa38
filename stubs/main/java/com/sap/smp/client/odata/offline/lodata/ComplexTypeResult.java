/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

public class ComplexTypeResult {
    private final ComplexTypeProperty property;
    private final ComplexTypeInstance instance;

    ComplexTypeResult(ComplexTypeProperty property, ComplexTypeInstance instance) {
        this.property = property;
        this.instance = instance;
    }

    public ComplexTypeProperty getComplexTypeProperty() {
        return property;
    }

    /** The value, or null when the property has none. */
    public ComplexTypeInstance getComplexTypeInstance() {
        return instance;
    }
}
