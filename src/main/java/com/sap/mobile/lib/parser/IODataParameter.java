package com.sap.mobile.lib.parser;

/**
 * A parameter of a function import or an action link.
 */
@Deprecated
public interface IODataParameter extends IParserDocument {

    String getName();

    String getType();

    String getMode();
}
