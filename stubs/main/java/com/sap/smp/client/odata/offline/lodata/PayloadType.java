/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

/** What a request to a URL carries or answers with. */
public enum PayloadType {
    ENTITY, LINK, ENTITY_TYPE_PROPERTY, COMPLEX_TYPE_PROPERTY, VALUE, STREAM, EMPTY
}
