/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

import java.util.List;

public class EntitySetResult {
    private final EntityType entityType;
    private final EntitySet entitySet;
    private final int inlinecount;
    private final List<EntityTypeInstance> instances;

    EntitySetResult(EntityType entityType, EntitySet entitySet, int inlinecount, List<EntityTypeInstance> instances) {
        this.entityType = entityType;
        this.entitySet = entitySet;
        this.inlinecount = inlinecount;
        this.instances = instances;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public EntitySet getEntitySet() {
        return entitySet;
    }

    /** The number of entities that match, when $inlinecount=allpages was asked; else -1. */
    public int getInlinecount() {
        return inlinecount;
    }

    /** Always null: the local store answers with all entities at once. */
    public String getNextLink() {
        return null;
    }

    public Iterable<EntityTypeInstance> getEntityTypeInstances() {
        return instances;
    }
}
