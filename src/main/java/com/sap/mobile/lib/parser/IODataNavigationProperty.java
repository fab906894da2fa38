package com.sap.mobile.lib.parser;

/**
 * A navigation property of an entity type.
 */
@Deprecated
public interface IODataNavigationProperty extends IParserDocument {

    String getName();

    String getRelationship();

    String getFromRole();

    String getToRole();
}
