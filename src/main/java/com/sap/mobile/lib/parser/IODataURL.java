package com.sap.mobile.lib.parser;

/**
 * A URL template of an OpenSearch description.
 */
@Deprecated
public interface IODataURL extends IParserDocument {

    String getType();

    /** The template resolved against the base URL. */
    String getUrl();
}
