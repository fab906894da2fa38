package com.sap.mobile.lib.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * OData service item (a collection)
 */
@Deprecated
public class ODataFeed implements IODataFeed {

    private static final long serialVersionUID = 1L;

    // Document holding the actual data
    private IParserDocument parsedDocument;

    // Relevant UI list data
    private List<IODataEntry> oDataEntries;

    // link including information about the position of related data in the schema
    private List<IODataLink> links;

    // schema
    private IODataSchema schema;

    private IODataLink deltaLink;

    /**
     * Returns a list of entries of the feed
     * 
     * @return list of entries
     */
    @Override
    public List<IODataEntry> getEntries() {
        // The list is returned as it was set, without copying. It is null until setEntries is
        // called.
        return oDataEntries;
    }

    @Override
    public List<String> getDeletedEntries() {
        // This returns null when there is no parsed document, and an empty list when there is one
        // but it has no deleted entries.
        List<String> retVal = null;
        if (parsedDocument != null) {

            // The prefix is fixed here rather than resolved from a namespace mapping. Only
            // elements written exactly as "at:deleted-entry" match.
            String prefix = "at";

            List<IParserDocument> deletedDocuments = parsedDocument.getDocuments(prefix + ":deleted-entry");
            retVal = new ArrayList<String>();
            for (IParserDocument deletedEntry : deletedDocuments) {
                // Each ref is added as found, so an entry without a ref contributes null.
                String ref = deletedEntry.getAttribute("ref");
                retVal.add(ref);
            }

        }
        return retVal;
    }

    /**
     * Returns a list of links (information about the positions of related data in the same schema
     * by the rel, href attributes, e.g Item, to the Item Entry in this case)
     * 
     * @return list of links
     */
    @Override
    public List<IODataLink> getLinks() {
        return links;
    }

    /**
     * Returns the Id of the feed
     * 
     * @return feed id
     */
    @Override
    public String getId() {
        // Like the other header getters, this returns null until setParsedDocument is called.
        return (parsedDocument != null) ? parsedDocument.getValue("id") : null;
    }

    /**
     * Returns the title of the feed
     * 
     * @return feed title
     */
    @Override
    public String getTitle() {
        return (parsedDocument != null) ? parsedDocument.getValue("title") : null;
    }

    /**
     * Returns the last updated of the feed
     * 
     * @return last updated
     */
    @Override
    public String getLastUpdated() {
        return (parsedDocument != null) ? parsedDocument.getValue("updated") : null;
    }

    /**
     * Returns the author name of the feed
     * 
     * @return author name
     */
    @Override
    public String getAuthor() {
        return (parsedDocument != null) ? parsedDocument.getValue("author", "name") : null;
    }

    // Returns the delta link that was set, else the first link whose rel contains "delta",
    // otherwise null
    @Override
    public IODataLink getDeltaLink() {

        if (deltaLink != null) {
            return deltaLink;
        }

        // A feed parsed from JSON has no parsed document; its delta link is only the one set.
        if (parsedDocument == null) {
            return null;
        }

        String prefix = "atom";

        // This needs a schema and that schema's service document to be set; neither is
        // null-checked here.
        List<IParserDocument> linksDocs = parsedDocument.getDocuments(prefix + ":link");
        ODataLink link = null;
        String baseUrl = getSchema().getServiceDocument().getBaseUrl();
        for (IParserDocument linkDoc : linksDocs) {
            ODataLink candidate = new ODataLink((ParserDocument) linkDoc);
            // getRel must be non-null for every link. Only a link whose rel contains "delta" is
            // the delta link; it gets the schema and base URL set.
            if (candidate.getRel().contains("delta")) {
                link = candidate;
                link.setSchema(schema);
                link.setBaseUrl(baseUrl);
                break;
            }
        }
        return link;

    }

    /**
     * Sets the parsed document, which includes the data of this feed
     * 
     * @param parsedDocument0
     */
    protected void setParsedDocument(IParserDocument parsedDocument0) {

        this.parsedDocument = parsedDocument0;

    }

    /**
     * Sets the entries of the feed
     * 
     * @param entries
     */
    protected void setEntries(List<IODataEntry> entries) {
        this.oDataEntries = entries;

    }

    /**
     * Sets the list of links including information about the positions of related data in the
     * schema
     * 
     * @param links0
     */
    protected void setLinks(List<IODataLink> links0) {
        this.links = links0;
    }

    /**
     * @return the schema
     */
    protected IODataSchema getSchema() {
        return schema;
    }

    /**
     * @param schema0
     *            the schema to set
     */
    protected void setSchema(IODataSchema schema0) {
        this.schema = schema0;
    }

    /**
     * The previously parsed document is discarded. Afterwards getId, getTitle, getDeletedEntries
     * and toXMLString see only a new "atom:feed" holding this link.
     */
    protected void setDeltaLink(IODataLink newLink) {
        deltaLink = newLink;
        parsedDocument = new ParserDocument("atom:feed");
        parsedDocument.putDocument(newLink);

    }

    /**
     * Returns an XML-string that represents the parsed document. The document must be defined by a
     * valid feed XML document Hereby the xml entry nodes are also included for each feed entry
     * 
     * @return XML representation as String
     */
    @Override
    public String toXMLString() {
        // This requires a parsed document to have been set.
        return parsedDocument.toXMLString();
    }

}
