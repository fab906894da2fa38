/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

/** A queued request that the service refused during a flush. */
public class ModifyRequestFailure {
    private final String errorCode;
    private final String errorMessage;
    private final String innerError;
    private final RequestType requestType;
    private final int responseCode;
    private final String customTag;
    private final String requestURL;

    ModifyRequestFailure(String errorCode, String errorMessage, String innerError, RequestType requestType,
            int responseCode, String customTag, String requestURL) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.innerError = innerError;
        this.requestType = requestType;
        this.responseCode = responseCode;
        this.customTag = customTag;
        this.requestURL = requestURL;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getInnerError() {
        return innerError;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getCustomTag() {
        return customTag;
    }

    public String getRequestURL() {
        return requestURL;
    }
}
