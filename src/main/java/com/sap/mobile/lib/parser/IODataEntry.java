package com.sap.mobile.lib.parser;

/**
 * An entry (entity) of a feed.
 */
@Deprecated
public interface IODataEntry extends IParserDocument {

    void setCollectionId(String collectionId);

    void setSchema(IODataSchema schema);

    /** The element that holds the property values. */
    IParserDocument getPropertiesDocument();
}
