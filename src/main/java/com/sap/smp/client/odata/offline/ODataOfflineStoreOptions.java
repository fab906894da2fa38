package com.sap.smp.client.odata.offline;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.offline.common.DefiningRequest;
import com.sap.smp.client.odata.offline.common.ErrorCode;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * Contains options to define an offline store.
 */
public class ODataOfflineStoreOptions {

    /**
     * The name of the offline store.
     */
    public String storeName;

    /**
     * The host to use for the offline store.
     */
    public String host;

    /**
     * The port number to use for the offline store.
     */
    public String port;

    /**
     * The encryption key to use to encrypt the offline store.
     */
    public String storeEncryptionKey;

    /**
     * The path used to store the files for the offline store.
     */
    public String storePath;

    /**
     * The service root path used for the offline store.
     */
    public String serviceRoot;

    /**
     * custom url parameters
     */
    public String urlSuffix;

    /**
     * deprecated
     */
    @Deprecated
    public final Map<String, String> definingRequests = new Hashtable<String, String>();

    /**
     * the externalized requests and whether they are defining requests
     */
    private Set<DefiningRequest> defReqs = new HashSet<DefiningRequest>();

    /**
     * custom headers to send together with the request
     */
    public final Map<String, String> customHeaders = new Hashtable<String, String>();

    /**
     * custom cookies to send together with the request
     */
    public final Map<String, String> customCookies = new Hashtable<String, String>();

    public String extraStreamParms;

    /**
     * A flag whether faults occurring while materializing the store should be
     * repeated for the same request. The default is true.
     */
    public boolean enableRepeatableRequests = true;

    /**
     * The page size used when adding items to the OfflineStore.
     */
    public int pageSize = -1;

    /**
     * Enable support for HTTPS URLs.
     */
    public boolean enableHTTPS = false;

    /**
     * The conversation manager to use.
     */
    public HttpConversationManager conversationManager;

    /**
     * Constructs a new ODataOfflineStoreOptions.
     */
    public ODataOfflineStoreOptions() {
    }

    /**
     * Adds a defining request with given name and query.
     */
    public void addDefiningRequest(String name, String query, boolean isDefining) throws ODataException {
        // Both name and query must be non-null and non-empty. Nulls appear as the text "null" in
        // the error details.
        if (name == null || name.length() == 0 || query == null || query.length() == 0) {
            throw ODataOfflineException.createWithCode(ErrorCode.INVALID_DEFINING_QUERY, name == null ? "null" : name, query == null ? "null" : query);
        }
        // Entries are kept in a HashSet, so one equal to an entry already added is not stored
        // twice.
        defReqs.add(new DefiningRequest(name, query, isDefining));
    }

    /**
     * This returns the live set, so later calls to addDefiningRequest are visible through it.
     */
    Set<DefiningRequest> getDefiningRequests() {
        return defReqs;
    }
}
