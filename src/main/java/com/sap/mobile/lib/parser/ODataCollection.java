/*
 * Models one collection of a service document as a parser document. Title, member-title, semantics
 * and the capability flags are read through namespace prefixes looked up in prefixMapping. A
 * collection built from a plain name is in JSON mode and uses that name as its href. Otherwise
 * href comes from the attribute. Links and icons are wrapped on each call and given this
 * collection's baseUrl. write and read add baseUrl after the inherited document data, so the two
 * must keep the same order.
 */
package com.sap.mobile.lib.parser;

import com.sap.mobile.lib.persistence.PersistenceException;
import com.sap.mobile.lib.supportability.BoundedBufferedReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of {@link IODataCollection} interface.
 */
@Deprecated
public class ODataCollection extends ParserDocument implements IODataCollection {
	private static final long serialVersionUID = -8196002621053814850L;
	/**
	 * Used by getUrl to resolve the href, and passed on to every link and icon this collection
	 * returns. It is set only through setBaseUrl or read.
	 */
	protected String baseUrl;
	/**
	 * Set to true only by the name constructor. It makes getHref return collectionName instead of
	 * the href attribute.
	 */
	protected boolean isJson;
	protected String collectionName;
	
	public ODataCollection() {
		super(prefixMapping.get("http://www.w3.org/2007/app") + ":collection");
	}

	protected ODataCollection(int[] routes, String[] values) {
		super(routes, values);
	}

	public ODataCollection(ParserDocument document) {
		super(document);
	}

	public ODataCollection(String collectionName) {
		// The attribute holds the name too, so that the collection written and read back keeps it.
		this();
		putAttribute(collectionName, "href");
		this.collectionName = collectionName;
		this.isJson = true;
	}
	
	public String getTitle() {
		String prefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		String titlePath = prefix + ":title";
		return getValue(titlePath);
	}

	public String getMemberTitle() {
		String prefix = prefixMapping.get("http://www.sap.com/Protocols/SAPData");
		String memberTitlePath = prefix + ":member-title";

		return getValue(memberTitlePath);
	}

	public String getSemantics() {
		String prefix = prefixMapping.get("http://www.sap.com/Protocols/SAPData");
		String semanticsPath = prefix + ":semantics";

		return getAttribute(semanticsPath);
	}

	public String getId() {
		String href = getHref();

		if (href.contains("://")) {
			int prefixEnd = href.lastIndexOf('/');

			if (prefixEnd > -1 && prefixEnd < href.length() - 1) {
				href = href.substring(prefixEnd + 1);
			}
		}

		return href;
	}

	public String getHref() {
    if(isJson)
      return collectionName;
		return getAttribute("href");
	}

	public String getUrl() {
		return resolveUrl(baseUrl, getHref());
	}

	/**
	 * Each capability flag defaults to true. Only the value "false", in any letter case, turns it
	 * off, so a missing attribute or any other text counts as allowed. The same rule holds for
	 * updatable, deletable, searchable and filterable.
	 */
	public boolean isCreatable() {
		String prefix = prefixMapping.get("http://www.sap.com/Protocols/SAPData");
		String creatablePath = prefix + ":creatable";
		String value = getAttribute(creatablePath);
		if (Boolean.FALSE.toString().equalsIgnoreCase(value))
			return false;
		return true;
	}

	public boolean isUpdatable() {
		String prefix = prefixMapping.get("http://www.sap.com/Protocols/SAPData");
		String updatablePath = prefix + ":updatable";
		String value = getAttribute(updatablePath);
		if (Boolean.FALSE.toString().equalsIgnoreCase(value))
			return false;
		return true;
	}

	public boolean isDeletable() {
		String prefix = prefixMapping.get("http://www.sap.com/Protocols/SAPData");
		String deletablePath = prefix + ":deletable";
		String value = getAttribute(deletablePath);
		if (Boolean.FALSE.toString().equalsIgnoreCase(value))
			return false;
		return true;
	}

	public boolean isSearchable() {
		String prefix = prefixMapping.get("http://www.sap.com/Protocols/SAPData");
		String searchablePath = prefix + ":searchable";
		String value = getAttribute(searchablePath);
		if (Boolean.FALSE.toString().equalsIgnoreCase(value))
			return false;
		return true;
	}

	public boolean isFilterable() {
		String prefix = prefixMapping.get("http://www.sap.com/Protocols/SAPData");
		String filterablePath = prefix + ":filterable";
		String value = getAttribute(filterablePath);
		if (Boolean.FALSE.toString().equalsIgnoreCase(value))
			return false;
		return true;
	}

	public int getDisplayOrder() {
		int i = 0;

		try {
			String prefix = prefixMapping.get("http://www.sap.com/Protocols/SAPData/GenericPlayer");
			i = Integer.parseInt(getAttribute(prefix + ":display-order"));
		} catch (Exception e) {
			// A missing or non-numeric attribute leaves the order at 0.
		}

		return i;
	}

	/**
	 * A new wrapper is made for every Atom link child on each call. Changing a returned link
	 * therefore does not change later results.
	 */
	public List<IODataLink> getLinks() {
		List<IODataLink> links;
		String prefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		String linkNodeName = prefix + ":link";
		List<IParserDocument> linkDocuments = getDocuments(linkNodeName);

		links = new ArrayList<IODataLink>();

		for (IParserDocument linkDocument : linkDocuments) {
			ODataLink link = new ODataLink((ParserDocument) linkDocument);
			link.setBaseUrl(this.baseUrl);
			links.add(link);
		}

		return links;
	}

	public List<IODataIcon> getIcons() {
		List<IODataIcon> icons;
		String prefix = prefixMapping.get("http://www.sap.com/Protocols/SAPData");
		String iconNodeName = prefix + ":icon";
		List<IParserDocument> iconDocuments = getDocuments(iconNodeName);

		icons = new ArrayList<IODataIcon>();

		for (IParserDocument iconDocument : iconDocuments) {
			ODataIcon icon = new ODataIcon((ParserDocument) iconDocument);			
			icon.setBaseUrl(this.baseUrl);
			icons.add(icon);
		}

		return icons;
	}

	/**
	 * Returns the first link whose rel ends with "rel#subscribe", or null if there is none. Only
	 * the returned link gets the base URL.
	 */
	public IODataLink getSubscriptionLink() {
		ODataLink subscribeLink = null;
		String prefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		String linkNodeName = prefix + ":link";
		List<IParserDocument> linkDocuments = getDocuments(linkNodeName);

		for (IParserDocument linkDocument : linkDocuments) {
			ODataLink link = new ODataLink((ParserDocument) linkDocument);

			String rel = link.getRel();

			if (rel != null && rel.endsWith("rel#subscribe")) {
				subscribeLink = link;
				subscribeLink.setBaseUrl(this.baseUrl);
				break;
			}
		}
		return subscribeLink;
	}

	/**
	 * Unlike the subscription lookup, this needs rel to be exactly "search". It returns the first
	 * such link, or null.
	 */
	public IODataLink getSearchLink(){
		ODataLink searchLink = null;
		String prefix = prefixMapping.get("http://www.w3.org/2005/Atom");
		String linkNodeName = prefix + ":link";
		List<IParserDocument> linkDocuments = getDocuments(linkNodeName);

		for (IParserDocument linkDocument : linkDocuments) {
			ODataLink link = new ODataLink((ParserDocument) linkDocument);

			String rel = link.getRel();
			
			if (rel != null && "search".equals(rel)) {
				searchLink = link;
				searchLink.setBaseUrl(this.baseUrl);
				break;
			}
		}
		return searchLink;
	}

	protected void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Copies four flags from the entity set as "true" or "false" strings, so the is* getters
	 * reflect them afterwards. Filterable is not copied and keeps whatever value it had before.
	 */
	public void setEntitySet(IODataEntitySet entitySet) {
		if (entitySet == null)
			throw new IllegalArgumentException("Argument 'entitySet' must not be null");

		String searchable = Boolean.toString(entitySet.isSearchable());
		putAttribute(searchable, prefixMapping.get("http://www.sap.com/Protocols/SAPData") + ":searchable");

		String deletable = Boolean.toString(entitySet.isDeletable());
		putAttribute(deletable, prefixMapping.get("http://www.sap.com/Protocols/SAPData") + ":deletable");

		String updatable = Boolean.toString(entitySet.isUpdatable());
		putAttribute(updatable, prefixMapping.get("http://www.sap.com/Protocols/SAPData") + ":updatable");

		String creatable = Boolean.toString(entitySet.isCreatable());
		putAttribute(creatable, prefixMapping.get("http://www.sap.com/Protocols/SAPData") + ":creatable");
	}

	/**
	 * baseUrl goes on its own line after the base document, and read must take it back in the same
	 * order. A null baseUrl is written as an empty line and read back as null.
	 */
	public void write(BufferedWriter writer) throws PersistenceException {
		super.write(writer);
		try {
			writer.write(baseUrl != null ? baseUrl : "");
			writer.newLine();
		} catch (IOException e) {
			throw new PersistenceException(e);
		}
	}

	public void read(BufferedReader inReader) throws PersistenceException {
		super.read(inReader);
		// The baseUrl line is read through a BoundedBufferedReader wrapped around the given
		// reader.
		BufferedReader reader = new BoundedBufferedReader(inReader);
		try {
			baseUrl = reader.readLine();
			if ("".equals(baseUrl))
				baseUrl = null;
		} catch (IOException e) {
			throw new PersistenceException(e);
		}
	}
}
