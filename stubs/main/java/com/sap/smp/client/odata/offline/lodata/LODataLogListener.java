/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

import com.sap.smp.client.supportability.ClientLogLevel;

public interface LODataLogListener {
    ClientLogLevel getClientLogLevel();

    void log(ClientLogLevel level, String message);
}
