/*
 * Tests the service-document views read from AtomPub XML. These are a collection with its links,
 * icon and extra attributes, an OpenSearch description, and URL resolution against a base URL. The
 * last part is persistence, where several documents written one after another to a single stream
 * are read back in the same order. The read helper parses a fixture into a new document. Base URLs
 * are set afterwards because the fixtures hold only relative hrefs.
 */
package com.sap.mobile.lib.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.mobile.lib.persistence.PersistenceException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ServiceViewsTest {

	private static final String BASE = "http://127.0.0.1/svc/";

	/**
	 * A collection with a creatable flag, a display order, three links (search, subscription, and
	 * an action with in and out parameters), and an icon whose height is not a plain number.
	 */
	private static final String COLLECTION = "<app:collection href='Products' sap:creatable='false' gp:display-order='3'"
			+ " xmlns:app='http://www.w3.org/2007/app' xmlns:atom='http://www.w3.org/2005/Atom'"
			+ " xmlns:sap='http://www.sap.com/Protocols/SAPData' xmlns:gp='http://www.sap.com/Protocols/SAPData/GenericPlayer'>"
			+ "<atom:title>Products</atom:title><sap:member-title>Product</sap:member-title>"
			+ "<atom:link href='OpenSearchDescription.xml' rel='search'/>"
			+ "<atom:link href='Subscriptions' rel='http://www.sap.com/Protocols/SAPData/rel#subscribe'/>"
			+ "<atom:link href='Approve?x=1' rel='action'><ParameterSet><Parameter Name='Id' Mode='In'/>"
			+ "<Parameter Name='Result' Mode='Out'/></ParameterSet></atom:link>"
			+ "<sap:icon width='32' height='32px'>icons/p.png</sap:icon></app:collection>";

	private static final String SEARCH = "<OpenSearchDescription xmlns='http://a9.com/-/spec/opensearch/1.1/'><ShortName>Products</ShortName>"
			+ "<Description>Find</Description><Url type='application/atom+xml' template='Products?$filter={searchTerms}'/></OpenSearchDescription>";

	/**
	 * Returns the same instance, so callers keep the concrete subtype.
	 */
	private static <T extends ParserDocument> T read(T document, String xml) throws PersistenceException {
		document.read(new BufferedReader(new StringReader(xml)));
		return document;
	}

	@Test
	public void collectionResolvesItsLinksIconsAndSearchUrlsAgainstTheBaseUrl() throws Exception {
		ODataCollection collection = read(new ODataCollection(), COLLECTION);
		collection.setBaseUrl(BASE);
		assertEquals(BASE + "Products", collection.getUrl());
		assertEquals("Products", collection.getId());
		assertEquals("Product", collection.getMemberTitle());
		// creatable comes from the attribute, while updatable is true with no attribute present.
		assertFalse(collection.isCreatable());
		assertTrue(collection.isUpdatable());
		// The display-order attribute "3" is read as an int.
		assertEquals(3, collection.getDisplayOrder());
		assertEquals(3, collection.getLinks().size());
		// The search and subscription links are picked out by their rel.
		assertEquals(BASE + "OpenSearchDescription.xml", collection.getSearchLink().getUrl());
		assertEquals(BASE + "Subscriptions", collection.getSubscriptionLink().getUrl());
		IODataIcon icon = collection.getIcons().get(0);
		assertEquals(BASE + "icons/p.png", icon.getUrl());
		assertEquals(32, icon.getWidth());
		// "32" parses to 32, but "32px" is not a plain integer and gives 0.
		assertEquals(0, icon.getHeight());

		IODataLink action = collection.getLinks().get(2);
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("Id", "a b");
		parameters.put("Result", "r");
		// Only the In parameter Id is appended, with "&" because the href already has a query, and
		// with its space encoded as "+". The Out parameter Result is left out.
		assertEquals(BASE + "Approve?x=1&Id=a+b", action.getUrlWithParameters(parameters));

		ODataOpenSearchDescription search = read(new ODataOpenSearchDescription(), SEARCH);
		search.setBaseUrl(BASE);
		assertEquals("Products", search.getShortName());
		assertEquals(BASE + "Products?$filter={searchTerms}", search.getUrls().get(0).getUrl());

		// An absolute href comes back unchanged, and a null base returns the href as given.
		assertEquals("http://127.0.0.1/other", ParserDocument.resolveUrl(BASE, "http://127.0.0.1/other"));
		assertEquals("Products", ParserDocument.resolveUrl(null, "Products"));
	}

	@Test
	public void writeThenReadGivesEqualObjectsBackOneAfterAnother() throws Exception {
		ODataCollection collection = read(new ODataCollection(), COLLECTION);
		collection.setBaseUrl(BASE);
		ODataLink link = new ODataLink();
		link.putAttribute("Items", "href");
		// The title holds quotes, "&", "<", ">", a newline and a tab, so the round trip covers
		// escaping.
		link.putAttribute("a \"b\" & <c>\n\td", "title");
		link.setBaseUrl(BASE);
		ODataIcon icon = (ODataIcon) collection.getIcons().get(0);
		ODataOpenSearchDescription search = read(new ODataOpenSearchDescription(), SEARCH);
		search.setBaseUrl(BASE);

		StringWriter text = new StringWriter();
		BufferedWriter writer = new BufferedWriter(text);
		collection.write(writer);
		link.write(writer);
		icon.write(writer);
		search.write(writer);
		writer.close();

		BufferedReader reader = new BufferedReader(new StringReader(text.toString()));
		ODataCollection collection2 = new ODataCollection();
		collection2.read(reader);
		ODataLink link2 = new ODataLink();
		link2.read(reader);
		ODataIcon icon2 = new ODataIcon();
		icon2.read(reader);
		ODataOpenSearchDescription search2 = new ODataOpenSearchDescription();
		search2.read(reader);
		// The reader must end exactly after the fourth document.
		assertNull(reader.readLine());

		assertEquals(collection.toXMLString(), collection2.toXMLString());
		assertEquals(BASE + "Subscriptions", collection2.getSubscriptionLink().getUrl());
		assertEquals("a \"b\" & <c>\n\td", link2.getTitle());
		assertEquals(BASE + "Items", link2.getUrl());
		assertEquals(BASE + "icons/p.png", icon2.getUrl());
		assertEquals(search.toXMLString(), search2.toXMLString());
		assertEquals(BASE + "Products?$filter={searchTerms}", search2.getUrls().get(0).getUrl());

		// Empty input and mismatched tags both throw PersistenceException.
		for (String broken : new String[] { "", "<a><b></a>" }) {
			try {
				read(new ODataLink(), broken);
				fail(broken);
			} catch (PersistenceException expected) {
			}
		}
	}
}
