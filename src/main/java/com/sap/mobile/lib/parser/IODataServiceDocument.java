package com.sap.mobile.lib.parser;

/**
 * A service document.
 */
@Deprecated
public interface IODataServiceDocument {

    String getBaseUrl();
}
