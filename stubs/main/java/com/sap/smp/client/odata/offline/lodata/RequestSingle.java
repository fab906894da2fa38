/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/** One request to the local store: a URL relative to the service root (or absolute), a method and its payload. */
public class RequestSingle {
    String url;
    Method method = Method.NOT_SET;
    final Map<String, String> headers = new LinkedHashMap<String, String>();
    String customTag;
    ModifiedEntityTypeInstance entityPayload;
    String linkPayload;
    ByteArrayOutputStream streamPayload;
    private final Allocator allocator = new Allocator();

    public void init(String url, Method method) {
        this.url = url;
        this.method = method;
    }

    public void fini() {
    }

    /** Sets a header; a null value removes it. An empty name is refused through the error (which may be null). */
    public void setHeader(String name, String value, LODataError error) {
        if (name == null || name.length() == 0) {
            LODataError.set(error, Store.ERR_INVALID_HEADER, "A header needs a name.");
        } else if (value == null) {
            headers.remove(name);
        } else {
            headers.put(name, value);
        }
    }

    public void setCustomTag(String customTag) {
        this.customTag = customTag;
    }

    public Allocator getAllocator() {
        return allocator;
    }

    public void setEntityPayload(ModifiedEntityTypeInstance entity) {
        this.entityPayload = entity;
    }

    /** The target of a link request: a resource path such as "Customers('A')" or an absolute URL. */
    public void setLinkPayload(String link) {
        this.linkPayload = link;
    }
}
