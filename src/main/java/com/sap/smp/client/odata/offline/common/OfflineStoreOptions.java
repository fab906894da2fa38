package com.sap.smp.client.odata.offline.common;

import com.sap.smp.client.httpc.HttpConversationManager;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * The options that define an offline store: where it is kept, the OData service it is filled from
 * and the defining requests that fill it.
 */
public class OfflineStoreOptions {
  public String storeName;
  public String host;
  public String port;
  public String storeEncryptionKey;
  public String storePath;
  public String serviceRoot;
  public String urlSuffix;
  public final Map<String, String> customHeaders = new Hashtable<String, String>();
  public final Map<String, String> customCookies = new Hashtable<String, String>();
  public String extraStreamParms;
  public boolean enableRepeatableRequests = true;
  public int pageSize = -1;
  public boolean enableHTTPS = false;
  public HttpConversationManager conversationManager;

  private final Set<DefiningRequest> definingRequests = new HashSet<DefiningRequest>();

  /**
   * Adds a defining request; its name and URL must not be empty.
   */
  public void addDefiningRequest(String name, String url, boolean retrieveStreams) throws OfflineStoreException {
    if (name == null || name.length() == 0 || url == null || url.length() == 0) {
      throw OfflineStoreException.createWithCode(ErrorCode.INVALID_DEFINING_QUERY, name == null ? "null" : name, url == null ? "null" : url);
    }
    definingRequests.add(new DefiningRequest(name, url, retrieveStreams));
  }

  public Set<DefiningRequest> getDefiningRequests() {
    return definingRequests;
  }
}
