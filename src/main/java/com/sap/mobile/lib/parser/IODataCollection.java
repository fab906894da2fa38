package com.sap.mobile.lib.parser;

/**
 * A collection of a service document.
 */
@Deprecated
public interface IODataCollection extends IParserDocument {
}
