/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

public enum ResponseType {
    METADATA_DOCUMENT, SERVICE_DOCUMENT, ENTITY_SET, ENTITY_TYPE, ENTITY_TYPE_PROPERTY, COMPLEX_TYPE_PROPERTY,
    COMPLEX_TYPE, ERR, MEDIA_STREAM, NOT_SET, VALUE, COUNT, LINK, LINKS
}
