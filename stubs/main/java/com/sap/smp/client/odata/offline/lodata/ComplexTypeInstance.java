/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

import org.json.JSONException;
import org.json.JSONObject;

/** The value of a complex type property, held as its OData V2 JSON object. */
public class ComplexTypeInstance {
    final StructuralType type;
    final JSONObject json;

    public ComplexTypeInstance(ComplexType type, Allocator allocator) {
        this(type, new JSONObject());
    }

    ComplexTypeInstance(StructuralType type, JSONObject json) {
        this.type = type;
        this.json = json;
    }

    public Value getValue(Property property) {
        return Value.fromJson(property.type, json.opt(property.name));
    }

    /** The instance of a complex property, or null when it has no value. */
    public ComplexTypeInstance getComplexTypeInstance(ComplexTypeProperty property) {
        JSONObject value = json.optJSONObject(property.name);
        return value == null ? null : new ComplexTypeInstance(property.complexType, value);
    }

    public void setValue(Property property, Value value) {
        put(property.name, value == null ? JSONObject.NULL : value.toJson());
    }

    public void setComplexTypeInstance(ComplexTypeProperty property, ComplexTypeInstance value) {
        put(property.name, value == null ? JSONObject.NULL : value.json);
    }

    private void put(String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
