package com.sap.smp.client.odata.store.impl;

import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;

import java.util.HashMap;
import java.util.Map;

/**
 * A single request; it reads unless another mode is set. getCustomHeaders returns the live map,
 * so callers add headers by changing it.
 */
public class ODataRequestParamSingleDefaultImpl implements ODataRequestParamSingle {
    private String customTag;
    private Mode mode = Mode.Read;
    private String resourcePath;
    private Map<String, String> options;
    private ODataPayload payload;
    private String etag;
    private Map<String, String> customHeaders = new HashMap<String, String>();

    @Override
    public String getCustomTag() {
        return customTag;
    }

    @Override
    public void setCustomTag(String customTag) {
        this.customTag = customTag;
    }

    @Override
    public Mode getMode() {
        return mode;
    }

    @Override
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    @Override
    public String getResourcePath() {
        return resourcePath;
    }

    @Override
    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    @Override
    public Map<String, String> getOptions() {
        return options;
    }

    @Override
    public void setOptions(Map<String, String> options) {
        this.options = options;
        // The store's convenience methods hand the caller's headers in as options; they are sent from getCustomHeaders.
        if (options != null) {
            customHeaders.putAll(options);
        }
    }

    @Override
    public ODataPayload getPayload() {
        return payload;
    }

    @Override
    public void setPayload(ODataPayload payload) {
        this.payload = payload;
    }

    @Override
    public String getEtag() {
        return etag;
    }

    @Override
    public void setEtag(String etag) {
        this.etag = etag;
    }

    @Override
    public String getContentID() {
        // Nothing gives a request made here a content ID.
        return null;
    }

    @Override
    public Map<String, String> getCustomHeaders() {
        return customHeaders;
    }
}
