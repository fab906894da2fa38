package com.sap.mobile.lib.parser;

/**
 * An error document sent by a service.
 */
@Deprecated
public interface IODataError extends IParserDocument {

    String getMessage();

    String getLang();

    String getErrorCode();
}
