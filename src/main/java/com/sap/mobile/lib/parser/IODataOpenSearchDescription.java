package com.sap.mobile.lib.parser;

import java.util.List;

/**
 * An OpenSearch description of a collection.
 */
@Deprecated
public interface IODataOpenSearchDescription extends IParserDocument {

    String getShortName();

    String getDescription();

    List<IODataURL> getUrls();
}
