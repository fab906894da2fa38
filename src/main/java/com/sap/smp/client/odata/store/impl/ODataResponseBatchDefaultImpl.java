/*
 * Bundles the per-item responses of a batch with its custom tag and two views of the response
 * headers: a map keyed by header enum and a raw name-to-values map. The constructors store each of
 * these by reference, and the getters return them unchanged.
 */
package com.sap.smp.client.odata.store.impl;

import com.sap.smp.client.odata.store.ODataResponse;
import com.sap.smp.client.odata.store.ODataResponseBatch;
import com.sap.smp.client.odata.store.ODataResponseBatchItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ODataResponseBatchDefaultImpl implements ODataResponseBatch {

    /**
     * The reference is final, but the list is not copied, so changes the caller makes through its
     * own reference show up here.
     */
    private final List<ODataResponseBatchItem> responses;
    private String tag;
    private Map<ODataResponse.Headers, String> headers;
    private Map<String, List<String> > allHeaders;

    public ODataResponseBatchDefaultImpl(List<ODataResponseBatchItem> responses,
                                          Map<ODataResponse.Headers, String> headers,
                                          String customTag) {
        // When no raw headers are given, an empty map is passed in their place, so
        // getAllHttpHeaders returns an empty map rather than null on this path.
        this(responses, headers, new HashMap<String, List<String>>(), customTag);
    }

    public ODataResponseBatchDefaultImpl(
            List<ODataResponseBatchItem> responses,
            Map<ODataResponse.Headers, String> headers,
            Map<String, List<String> > allHeaders,
            String customTag) {
        this.responses = responses;
        this.tag = customTag;
        this.headers = headers;
        this.allHeaders = allHeaders;
    }

    @Override
    public  String getCustomTag() {
        return tag;
    }

    @Override
    public Map<ODataResponse.Headers, String> getHeaders() {
        return headers;
    }

    @Override
    public  boolean isBatch() {
        // Fixed at true; the single-response class returns false.
        return true;
    }

    @Override
    public  List<ODataResponseBatchItem> getResponses() {
        return responses;
    }

    @Override
    public Map<String, List<String> > getAllHttpHeaders() {
        return allHeaders;
    }
}
