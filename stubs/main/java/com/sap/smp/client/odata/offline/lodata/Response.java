/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

import java.util.HashMap;
import java.util.Map;

/** The answer of the local store to one request; the result that its type names is set, the others are null. */
public class Response {
    final ResponseType type;
    final int statusCode;
    final Edm edm;
    final Map<String, String> headers = new HashMap<String, String>();
    String customTag;
    LODataError error;
    String metadataDocument;
    EntitySetResult entitySetResult;
    EntityTypeResult entityTypeResult;
    PropertyResult propertyResult;
    ComplexTypeResult complexTypeResult;
    Value value;
    long count;
    Link link;
    LinksResult linksResult;
    StreamResult streamResult;

    Response(ResponseType type, int statusCode, Edm edm) {
        this.type = type;
        this.statusCode = statusCode;
        this.edm = edm;
    }

    public ResponseType getResponseType() {
        return type;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** A header of the response, such as "Location" or "ETag"; null when it has none. */
    public String getHeader(String name) {
        return headers.get(name);
    }

    public String getCustomTag() {
        return customTag;
    }

    public Edm getEdm() {
        return edm;
    }

    public LODataError getError() {
        return error;
    }

    public String getMetadataDocument() {
        return metadataDocument;
    }

    public EntitySetResult getEntitySetResult() {
        return entitySetResult;
    }

    public EntityTypeResult getEntityTypeResult() {
        return entityTypeResult;
    }

    public PropertyResult getPropertyResult() {
        return propertyResult;
    }

    public ComplexTypeResult getComplexTypeResult() {
        return complexTypeResult;
    }

    public Value getValue() {
        return value;
    }

    public long getCount() {
        return count;
    }

    public Link getLink() {
        return link;
    }

    public LinksResult getLinksResult() {
        return linksResult;
    }

    public StreamResult getStreamResult() {
        return streamResult;
    }

    public void close() {
    }
}
