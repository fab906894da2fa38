/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

/** A navigation property: an association end that leads from one entity type to another. */
public class NavigationProperty {
    final String name;
    final String relationship;
    final String fromRole;
    final String toRole;
    EntityType targetType;
    boolean collection;
    /** Referential constraint of the association: properties of this end and the matching ones of the target. */
    String[] ownRefs;
    String[] targetRefs;

    NavigationProperty(String name, String relationship, String fromRole, String toRole) {
        this.name = name;
        this.relationship = relationship;
        this.fromRole = fromRole;
        this.toRole = toRole;
    }

    public String getName() {
        return name;
    }

    public EntityType getTargetType() {
        return targetType;
    }

    public boolean isCollection() {
        return collection;
    }
}
