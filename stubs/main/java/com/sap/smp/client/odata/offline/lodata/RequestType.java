/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

/** Kind of a queued modify request, as given to a ModifyRequestFailure. */
public enum RequestType {
    NOT_SET, POST_ENTITY_TYPE, POST_AND_LINK_ENTITY_TYPE, POST_LINKS, POST_MEDIA_STREAM, POST_AND_LINK_MEDIA_STREAM,
    PUT_ENTITY_TYPE, PUT_ENTITY_TYPE_PROPERTY, PUT_VALUE, PUT_COMPLEX_TYPE_PROPERTY, PUT_LINK, PUT_MEDIA_STREAM,
    PATCH_ENTITY_TYPE, PATCH_ENTITY_TYPE_PROPERTY, PATCH_VALUE, PATCH_COMPLEX_TYPE_PROPERTY, PATCH_LINK,
    DELETE_ENTITY_TYPE, DELETE_VALUE, DELETE_LINK, DELETE_MEDIA_ENTITY_VIA_VALUE
}
