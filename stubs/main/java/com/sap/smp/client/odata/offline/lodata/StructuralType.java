/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

import java.util.ArrayList;
import java.util.List;

/** An entity or complex type: a name and its properties. */
public class StructuralType {
    final String namespace;
    final String name;
    final List<Property> properties = new ArrayList<Property>();
    final List<ComplexTypeProperty> complexTypeProperties = new ArrayList<ComplexTypeProperty>();

    StructuralType(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getQualifiedName() {
        return namespace + "." + name;
    }

    public List<Property> getProperties() {
        return properties;
    }

    public List<ComplexTypeProperty> getComplexTypeProperties() {
        return complexTypeProperties;
    }

    public Property getProperty(String propertyName) {
        for (Property p : properties) {
            if (p.name.equals(propertyName)) {
                return p;
            }
        }
        return null;
    }

    public ComplexTypeProperty getComplexTypeProperty(String propertyName) {
        for (ComplexTypeProperty p : complexTypeProperties) {
            if (p.name.equals(propertyName)) {
                return p;
            }
        }
        return null;
    }
}
