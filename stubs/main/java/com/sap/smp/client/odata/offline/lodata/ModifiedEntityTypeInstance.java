/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

import org.json.JSONObject;

/** An entity that a create or update request carries: only the properties that were set are sent. */
public class ModifiedEntityTypeInstance extends EntityTypeInstance {
    public ModifiedEntityTypeInstance(EntityType type, Allocator allocator) {
        super(type, null, new JSONObject());
    }
}
