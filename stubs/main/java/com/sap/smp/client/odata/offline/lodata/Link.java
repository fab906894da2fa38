/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

/** A link to an entity: its absolute URL. */
public class Link {
    private final String url;

    Link(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }
}
