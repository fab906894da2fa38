/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

public class EntityTypeResult {
    private final EntityTypeInstance instance;
    private final EntityType entityType;
    private final EntitySet entitySet;

    EntityTypeResult(EntityTypeInstance instance, EntityType entityType, EntitySet entitySet) {
        this.instance = instance;
        this.entityType = entityType;
        this.entitySet = entitySet;
    }

    /** The entity, or null when a navigation leads to none. */
    public EntityTypeInstance getEntityTypeInstance() {
        return instance;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public EntitySet getEntitySet() {
        return entitySet;
    }
}
