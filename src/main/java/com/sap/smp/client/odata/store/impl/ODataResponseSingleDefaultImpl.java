/*
 * Carries one non-batch response: the payload and its declared type, the custom tag, and the
 * headers in both enum-keyed and raw name-to-values form. The constructors only store references,
 * and the getters hand them back unchanged. isBatch returns false, which separates this class from
 * the batch response.
 */
package com.sap.smp.client.odata.store.impl;

import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.store.ODataResponse;
import com.sap.smp.client.odata.store.ODataResponseSingle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ODataResponseSingleDefaultImpl implements ODataResponseSingle {
    /**
     * The payload and its type are final and cannot be replaced after construction. The header
     * maps and the tag are not final, but no method here reassigns them.
     */
    private final ODataPayload.Type payloadType;
    private final ODataPayload payload;
    private Map<ODataResponse.Headers, String> headers;
    private String customTag;
    private Map<String, List<String> > allHttpHeaders;


    public ODataResponseSingleDefaultImpl(
            ODataPayload.Type payloadType,
            ODataPayload payload,
            Map<ODataResponse.Headers, String> headers,
            Map<String, List<String> > allHeaders,
            String customTag) {
        this.payloadType = payloadType;
        this.payload = payload;
        this.headers = headers;
        this.customTag = customTag;
        this.allHttpHeaders = allHeaders;
    }

    public ODataResponseSingleDefaultImpl(
            ODataPayload.Type payloadType,
            ODataPayload payload,
            Map<ODataResponse.Headers, String> headers,
            String customTag) {
        // Delegates with a fresh empty map for the raw headers, so getAllHttpHeaders does not
        // yield null when this constructor is used.
        this(payloadType, payload, headers, new HashMap<String, List<String> >(), customTag);
    }

    @Override
    public  ODataPayload.Type getPayloadType() {
        return payloadType;
    }

    @Override
    public  ODataPayload getPayload() {
        return payload;
    }

    @Override
    public  String getCustomTag() {
        return customTag;
    }

    @Override
    public Map<ODataResponse.Headers, String> getHeaders() {
        return headers;
    }

    @Override
    public boolean isBatch() {
        return false;
    }

    @Override
    public Map<String, List<String> > getAllHttpHeaders() {
        return allHttpHeaders;
    }
}
