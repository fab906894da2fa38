package com.sap.mobile.lib.parser;

/**
 * An association between two entity types of a schema.
 */
@Deprecated
public interface IODataAssociation extends IParserDocument {
}
