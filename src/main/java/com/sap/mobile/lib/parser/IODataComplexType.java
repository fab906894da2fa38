package com.sap.mobile.lib.parser;

/**
 * A complex type of a schema.
 */
@Deprecated
public interface IODataComplexType extends IParserDocument {

    String getName();
}
