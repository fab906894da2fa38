package com.sap.mobile.lib.parser;

/**
 * An entity set of an entity container.
 */
@Deprecated
public interface IODataEntitySet extends IParserDocument {

    String getName();

    boolean isCreatable();

    boolean isUpdatable();

    boolean isDeletable();

    boolean isSearchable();

    boolean isSearchable(String searchAttributeName);
}
