/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

import java.util.ArrayList;
import java.util.List;

public class EntityType extends StructuralType {
    final List<NavigationProperty> navigationProperties = new ArrayList<NavigationProperty>();
    final List<Property> keyProperties = new ArrayList<Property>();
    boolean hasStream;

    EntityType(String namespace, String name) {
        super(namespace, name);
    }

    public List<NavigationProperty> getNavigationProperties() {
        return navigationProperties;
    }

    /** Whether the entities of this type are media entities. */
    public boolean hasStream() {
        return hasStream;
    }

    NavigationProperty getNavigationProperty(String propertyName) {
        for (NavigationProperty p : navigationProperties) {
            if (p.name.equals(propertyName)) {
                return p;
            }
        }
        return null;
    }
}
