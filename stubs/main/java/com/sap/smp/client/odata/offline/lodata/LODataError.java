/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

/** Out-parameter of engine calls: error code 0 means no error. */
public class LODataError {
    private int code;
    private String reason;

    public boolean isOK() {
        return code == 0;
    }

    public void clear() {
        code = 0;
        reason = null;
    }

    public void fini() {
    }

    public int getErrorCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }

    /** Sets the error of a caller that passed one (the error may be null). */
    static void set(LODataError error, int code, String reason) {
        if (error != null) {
            error.code = code;
            error.reason = reason;
        }
    }

    static LODataError of(int code, String reason) {
        LODataError error = new LODataError();
        set(error, code, reason);
        return error;
    }
}
