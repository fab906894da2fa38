/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The entity data model of the service, read from its metadata document by CsdlReader. */
public class Edm {
    final Map<String, EntityType> entityTypes = new LinkedHashMap<String, EntityType>();
    final Map<String, ComplexType> complexTypes = new LinkedHashMap<String, ComplexType>();
    final List<EntityContainer> containers = new ArrayList<EntityContainer>();
    EntityContainer defaultContainer;

    public EntityContainer getDefaultEntityContainer() {
        return defaultContainer;
    }

    /** The entity type of a qualified or a simple name, or null. */
    public EntityType getEntityType(String name) {
        EntityType type = entityTypes.get(name);
        if (type == null && name != null) {
            for (EntityType t : entityTypes.values()) {
                if (t.name.equals(name)) {
                    return t;
                }
            }
        }
        return type;
    }

    /** The entity set of a name, as "Set" or "Container.Set", in any container; or null. */
    EntitySet getEntitySet(String name) {
        for (EntityContainer c : containers) {
            String n = name.startsWith(c.name + ".") ? name.substring(c.name.length() + 1) : name;
            EntitySet s = c.getEntitySet(n);
            if (s != null) {
                return s;
            }
        }
        return null;
    }

    EntityContainer getContainer(EntitySet set) {
        for (EntityContainer c : containers) {
            if (c.entitySets.contains(set)) {
                return c;
            }
        }
        return defaultContainer;
    }
}
