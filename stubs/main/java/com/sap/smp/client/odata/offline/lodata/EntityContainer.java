/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntityContainer {
    final String name;
    final List<EntitySet> entitySets = new ArrayList<EntitySet>();
    /** Association set ends: "relationship/fromRole/fromSet/toRole" to the entity set of the other end. */
    final Map<String, String> associationEnds = new HashMap<String, String>();

    EntityContainer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<EntitySet> getEntitySets() {
        return entitySets;
    }

    EntitySet getEntitySet(String setName) {
        for (EntitySet s : entitySets) {
            if (s.name.equals(setName)) {
                return s;
            }
        }
        return null;
    }

    /** The entity set that a navigation property leads to from the given set. */
    EntitySet getTargetSet(EntitySet from, NavigationProperty nav) {
        String target = associationEnds.get(nav.relationship + "/" + nav.fromRole + "/" + from.name + "/" + nav.toRole);
        if (target != null) {
            return getEntitySet(target);
        }
        for (EntitySet s : entitySets) {
            if (s.entityType == nav.targetType) {
                return s;
            }
        }
        return null;
    }
}
