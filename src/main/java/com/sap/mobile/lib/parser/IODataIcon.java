package com.sap.mobile.lib.parser;

/**
 * An icon of a collection.
 */
@Deprecated
public interface IODataIcon extends IParserDocument {

    int getWidth();

    int getHeight();

    String getUrl();
}
