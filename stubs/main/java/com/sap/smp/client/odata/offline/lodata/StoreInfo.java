/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What a store is: its file, the OData service it comes from and the requests that define its content. */
public class StoreInfo {
    String storeName;
    String storePath;
    String serviceRoot;
    String storeEncryptionKey;
    String host;
    String urlSuffix;
    String extraStreamParms;
    int port;
    boolean enableHttps;
    boolean enableRepeatableRequests;
    int pageSize;
    /** Defining requests: {name, url, "true" when their media resources are downloaded too}. */
    final List<String[]> definingRequests = new ArrayList<String[]>();
    final Map<String, String> customHeaders = new LinkedHashMap<String, String>();
    final Map<String, String> customCookies = new LinkedHashMap<String, String>();

    public void fini() {
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStorePath(String storePath) {
        this.storePath = storePath;
    }

    public String getStorePath() {
        return storePath;
    }

    public void setServiceRoot(String serviceRoot) {
        this.serviceRoot = serviceRoot;
    }

    /** Kept, but the stand-in writes its file unencrypted. */
    public void setStoreEncryptionKey(String storeEncryptionKey) {
        this.storeEncryptionKey = storeEncryptionKey;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /** Kept: the suffix is the sync server's path, and the stand-in talks to the OData service itself. */
    public void setURLSuffix(String urlSuffix) {
        this.urlSuffix = urlSuffix;
    }

    public void setExtraStreamParms(String extraStreamParms) {
        this.extraStreamParms = extraStreamParms;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setEnableHttps(boolean enableHttps) {
        this.enableHttps = enableHttps;
    }

    public void setEnableRepeatableRequests(boolean enableRepeatableRequests) {
        this.enableRepeatableRequests = enableRepeatableRequests;
    }

    /** Entities asked for at a time ($top) while a defining request is read; 0 or less reads all at once. */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /** Adds a defining request; an empty name or URL, or a name given twice, is refused through the error. */
    public void addDefiningRequest(String name, String url, boolean retrieveStreams, LODataError error) {
        boolean valid = name != null && name.length() > 0 && url != null && url.trim().length() > 0;
        for (String[] request : definingRequests) {
            valid = valid && !request[0].equalsIgnoreCase(name);
        }
        if (!valid) {
            LODataError.set(error, Store.ERR_INVALID_DEFINING_QUERY,
                    String.format("Defining query \"%s\" with URL \"%s\" is not valid.", name, url));
        } else {
            definingRequests.add(new String[] {name, url, String.valueOf(retrieveStreams)});
        }
    }

    public void addCustomHeader(String name, String value, LODataError error) {
        if (name == null || name.length() == 0) {
            LODataError.set(error, Store.ERR_INVALID_HEADER, "A header needs a name.");
        } else {
            customHeaders.put(name, value);
        }
    }

    public void addCustomCookie(String name, String value, LODataError error) {
        if (name == null || name.length() == 0) {
            LODataError.set(error, Store.ERR_INVALID_HEADER, "A cookie needs a name.");
        } else {
            customCookies.put(name, value);
        }
    }

    /** The absolute URL of the service root, without a trailing "/"; null without a host. */
    String serviceRootUrl() {
        String root = serviceRoot == null ? "" : serviceRoot;
        while (root.endsWith("/")) {
            root = root.substring(0, root.length() - 1);
        }
        if (root.startsWith("http://") || root.startsWith("https://")) {
            return root;
        }
        if (host == null) {
            return null;
        }
        return (enableHttps ? "https" : "http") + "://" + host + ":" + port + (root.startsWith("/") ? "" : "/") + root;
    }
}
