/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

import org.json.JSONObject;

/**
 * An entity of the local store, held as its OData V2 JSON object. Links are relative to the service
 * root, such as "Customers('A')".
 */
public class EntityTypeInstance extends ComplexTypeInstance {
    final EntitySet entitySet;

    EntityTypeInstance(EntityType type, EntitySet entitySet, JSONObject json) {
        super(type, json);
        this.entitySet = entitySet;
    }

    public EntityType getEntityType() {
        return (EntityType) type;
    }

    public String getEditLink() {
        return entitySet == null ? null : entitySet.name + Store.keyPredicate(getEntityType(), json);
    }

    public String getETag() {
        JSONObject metadata = json.optJSONObject("__metadata");
        return metadata == null ? null : metadata.optString("etag", null);
    }

    /** The link of the media resource of a media entity, else null. */
    public String getMediaReadLink() {
        return getEntityType().hasStream && entitySet != null ? getEditLink() + "/$value" : null;
    }

    public String getMediaContentType() {
        JSONObject metadata = json.optJSONObject("__metadata");
        return metadata == null ? null : metadata.optString("content_type", null);
    }
}
