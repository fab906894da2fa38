/*
 * Holds the outcome of a media download: the body stream, its content type and length, and the raw
 * response headers. The constructor sets all of them and the getters return them as given. Only
 * the entity tag is derived, by a lookup in the header map.
 */
package com.sap.smp.client.odata.store.impl;

import com.sap.smp.client.odata.store.ODataDownloadMediaResult;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class ODataDownloadMediaResultDefaultImpl implements ODataDownloadMediaResult {

    private InputStream inputStream;
    private String contentType;
    private long contentLength;
    private Map<String, List<String>> headers;

    public ODataDownloadMediaResultDefaultImpl(InputStream inputStream, String contentType,
                                               long contentLength, Map<String, List<String>> headers) {
        this.inputStream = inputStream;
        this.contentType = contentType;
        this.contentLength = contentLength;
        this.headers = headers;
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public long getContentLength() {
        return contentLength;
    }

    /**
     * Takes the first value stored under the exact key "etag". It returns null when there is no
     * header map, no such key, or an empty value list.
     */
    @Override
    public String getETag() {
        String eTag = null;

        if (headers != null) {
            List<String> etags = headers.get("etag");
            if (etags != null && etags.size() > 0) {
                eTag = etags.get(0);
            }
        }

        return eTag;
    }

    @Override
    public Map<String, List<String>> getAllHttpHeaders() {
        return headers;
    }

}
