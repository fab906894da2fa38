/*
 * Declares a serializable feed: entries, deleted entries as strings, links, a separate delta link,
 * header strings and XML text; it does not extend IParserDocument.
 */
package com.sap.mobile.lib.parser;

import java.io.Serializable;
import java.util.List;

/**
 * A feed: its entries, links and header values.
 */
@Deprecated
public interface IODataFeed extends Serializable {

    List<IODataEntry> getEntries();

    List<String> getDeletedEntries();

    List<IODataLink> getLinks();

    String getId();

    String getTitle();

    String getLastUpdated();

    String getAuthor();

    IODataLink getDeltaLink();

    String toXMLString();
}
