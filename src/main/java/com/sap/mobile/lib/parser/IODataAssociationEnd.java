package com.sap.mobile.lib.parser;

/**
 * One end of an association.
 */
@Deprecated
public interface IODataAssociationEnd extends IParserDocument {

    String getRole();
}
