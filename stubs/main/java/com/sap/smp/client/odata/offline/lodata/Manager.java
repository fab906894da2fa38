/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

import java.io.File;

/** Entry point of the engine: creates stores and deletes their files. */
public class Manager {
    private Manager() {
    }

    public static void init() {
    }

    public static void fini() {
    }

    public static String getLibraryVersion() {
        return "1.0 (Java stand-in)";
    }

    public static Store createStore() {
        return new Store();
    }

    /** Deletes the file of a store, &lt;storePath&gt;/&lt;storeName&gt;.udb; a store that has no file is no error. */
    public static void dropStore(StoreInfo info, LODataError error) {
        File file = Store.file(info);
        if (file.exists() && !file.delete()) {
            LODataError.set(error, Store.ERR_STORE_FILE, "Cannot delete " + file);
        }
    }
}
