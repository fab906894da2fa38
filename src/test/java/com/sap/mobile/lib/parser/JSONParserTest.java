/*
 * Exercises the JSON side of the parser. OData JSON payloads wrapped in a "d" object become feeds,
 * entries, a service document, function-import results and errors, and the tests check each result
 * through its accessors or by writing it and reading it back. All tests share one Parser and the
 * PRODUCT fixture, which assertProduct checks field by field. The json helper lets fixtures use
 * single quotes. The last test covers malformed input: some calls return a partial list, some
 * return null, and some throw ParserException.
 */
package com.sap.mobile.lib.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JSONParserTest {

	/** Callers reach the protected methods through a subclass. */
	static class Parser extends JSONParser {
	}

	private final Parser parser = new Parser();

	/**
	 * Replaces every single quote with a double quote so fixtures need no escapes, which means no
	 * fixture value can hold a literal apostrophe.
	 */
	private static String json(String text) {
		return text.replace('\'', '"');
	}

	/**
	 * One entry that covers each mapping case: metadata with uri and type, a string key, a number,
	 * a null, a complex Address with its own metadata, and a deferred Supplier navigation.
	 */
	private static final String PRODUCT = "{'__metadata':{'uri':'http://127.0.0.1/svc/Products(1)','type':'DEMO.Product'},"
			+ "'Id':'1','Version':2,'Note':null,"
			+ "'Address':{'__metadata':{'type':'DEMO.Address'},'Street':'Main 1','City':null},"
			+ "'Supplier':{'__deferred':{'uri':'http://127.0.0.1/svc/Products(1)/Supplier'}}}";

	/**
	 * Property values are keyed with a "d:" prefix, and numbers come back as text, so Version 2
	 * reads as "2". A JSON null stays as a present key with a null value. The metadata uri becomes
	 * atom:id and the metadata type becomes atom:title. The deferred navigation becomes an
	 * atom:link whose title is the property name and whose URL is the deferred uri.
	 */
	private static void assertProduct(IODataEntry entry) {
		Map<String, String> values = ((ODataEntry) entry).getPropertyValues();
		assertEquals("1", values.get("d:Id"));
		assertEquals("2", values.get("d:Version"));
		assertTrue(values.containsKey("d:Note"));
		assertNull(values.get("d:Note"));
		// The complex value is not in the flat value map; it is reached through the properties
		// document by property name and child name.
		assertEquals("Main 1", entry.getPropertiesDocument().getValue("Address", "Street"));
		assertEquals("http://127.0.0.1/svc/Products(1)", entry.getValue("atom:id"));
		assertEquals("DEMO.Product", entry.getValue("atom:title"));
		ODataLink supplier = new ODataLink((ParserDocument) entry.getDocument("atom:link"));
		assertEquals("Supplier", supplier.getTitle());
		assertEquals("http://127.0.0.1/svc/Products(1)/Supplier", supplier.getUrl());
	}

	@Test
	public void feedGivesEntriesWithSimpleComplexAndNavigationValuesAndTheDeltaLink() throws Exception {
		// The results array gives one entry per element, and the second element parses even
		// without __metadata. __delta becomes a link with rel "delta" that is reachable only
		// through getDeltaLink, not through getLinks.
		IODataFeed feed = parser.parseODataFeed(json("{'d':{'results':[" + PRODUCT + ",{'Id':'2'}],"
				+ "'__delta':'http://127.0.0.1/svc/Products?!deltatoken=D1'}}"), "Products", null);
		assertEquals(2, feed.getEntries().size());
		assertProduct(feed.getEntries().get(0));
		assertEquals("2", ((ODataEntry) feed.getEntries().get(1)).getPropertyValues().get("d:Id"));
		assertEquals("http://127.0.0.1/svc/Products?!deltatoken=D1", feed.getDeltaLink().getHref());
		assertEquals("delta", feed.getDeltaLink().getRel());
		assertTrue(feed.getLinks().isEmpty());

		// without "results" the "d" object is the one entry
		List<IODataEntry> single = parser.parseODataEntries(json("{'d':" + PRODUCT + "}"), "Products", null, null);
		assertEquals(1, single.size());
		assertProduct(single.get(0));

		// A feed without __delta yields null from getDeltaLink, not an empty link.
		assertNull(parser.parseODataFeed(json("{'d':{'results':[{'Id':'2'}]}}"), "Products", null).getDeltaLink());
	}

	/**
	 * putAttribute takes the value first and the attribute name second.
	 */
	private static ODataLink link(String rel, String href) {
		ODataLink link = new ODataLink();
		link.putAttribute(rel, "rel");
		link.putAttribute(href, "href");
		return link;
	}

	@Test
	public void parsedFeedGivesOnlyALinkWhoseRelNamesDeltaAsItsDeltaLink() {
		ODataFeed feed = new ODataFeed();
		// This anonymous schema supplies only the base URL against which getDeltaLink resolves the
		// relative delta href.
		feed.setSchema(new ODataSchema() {
			@Override
			public IODataServiceDocument getServiceDocument() {
				return new IODataServiceDocument() {
					public String getBaseUrl() {
						return "http://127.0.0.1/svc/";
					}
				};
			}
		});
		ParserDocument document = new ParserDocument("atom:feed");
		document.putDocument(link("self", "Products"));
		document.putDocument(link("next", "Products?$skiptoken=2"));
		feed.setParsedDocument(document);
		// The self and next links are skipped; only rel "delta" qualifies.
		assertNull(feed.getDeltaLink());

		// The delta link is added after setParsedDocument and is still found, so the lookup reads
		// the document each time it is called.
		document.putDocument(link("delta", "Products?!deltatoken=D1"));
		assertEquals("http://127.0.0.1/svc/Products?!deltatoken=D1", feed.getDeltaLink().getUrl());
	}

	@Test
	public void entryIsParsedFromAnObjectOrAnArray() {
		// "d" may be one object, giving one entry, or an array, giving one entry per element in
		// order.
		assertProduct(parser.parseODataEntry(json("{'d':" + PRODUCT + "}"), "Products", null).get(0));
		List<IODataEntry> entries = parser.parseODataEntry(json("{'d':[" + PRODUCT + ",{'Id':'2'}]}"), "Products", null);
		assertEquals(2, entries.size());
		assertProduct(entries.get(0));
	}

	@Test
	public void serviceDocumentGivesItsEntitySetsAsCollections() throws Exception {
		// Each name in EntitySets becomes a collection in the same order, with href and id both
		// set to the name.
		ODataServiceDocument document = (ODataServiceDocument) parser.parseODataServiceDocument(json("{'d':{'EntitySets':['Products','Suppliers']}}"));
		assertEquals(2, document.getCollections().size());
		ODataCollection suppliers = document.getCollections().get(1);
		assertEquals("Suppliers", suppliers.getHref());
		assertEquals("Suppliers", suppliers.getId());
		suppliers.setBaseUrl("http://127.0.0.1/svc/");
		assertEquals("http://127.0.0.1/svc/Suppliers", suppliers.getUrl());

		// After the round trip the resolved URL is still available, so the base URL is written
		// together with the collection.
		StringWriter text = new StringWriter();
		BufferedWriter writer = new BufferedWriter(text);
		suppliers.write(writer);
		writer.close();
		ODataCollection read = new ODataCollection();
		read.read(new BufferedReader(new StringReader(text.toString())));
		assertEquals("Suppliers", read.getId());
		assertEquals("http://127.0.0.1/svc/Suppliers", read.getUrl());
	}

	@Test
	public void complexFunctionImportResultKeepsItsValuesAndSchemaThroughPersistence() throws Exception {
		ODataSchema schema = MetadataViewsTest.schema();
		// A single complex result sits under the function name key, and its values are read back
		// by function name and property name.
		List<IODataEntry> result = parser.parseFunctionImportComplexType(
				json("{'d':{'GetAddress':{'__metadata':{'type':'DEMO.Address'},'Street':'Main 1','City':'Town'}}}"), "GetAddress", schema,
				"DEMO.Address");
		ODataReturnTypeEntry entry = (ODataReturnTypeEntry) result.get(0);
		assertEquals("Main 1", entry.getValue("GetAddress", "Street"));
		assertEquals("Address", entry.getSchema().getComplexType("DEMO.Address").getName());

		StringWriter text = new StringWriter();
		BufferedWriter writer = new BufferedWriter(text);
		entry.write(writer);
		writer.close();
		// The read-back entry carries its own schema, so complex-type lookups work without the
		// original schema object.
		ODataReturnTypeEntry read = new ODataReturnTypeEntry(true);
		read.read(new BufferedReader(new StringReader(text.toString())));
		assertEquals(entry.toXMLString(), read.toXMLString());
		assertEquals("Address", read.getSchema().getComplexType("DEMO.Address").getName());
		assertEquals("Address", read.getSchema().getEntityTypeForCollection("any").getProperties().get(0).getName());

		// Elements of results without __metadata still take the type passed in, which is why "B"
		// is readable.
		List<IODataEntry> collection = parser.parseComplexEntry(
				json("{'d':{'results':[{'__metadata':{'type':'DEMO.Address'},'Street':'A'},{'Street':'B'}]}}"), "GetAddresses", schema,
				"DEMO.Address");
		assertEquals(2, collection.size());
		assertEquals("B", collection.get(1).getValue("GetAddresses", "Street"));
		// a field with null is read as null
		collection = parser.parseComplexEntry(json("{'d':{'results':[{'Street':'C','City':null}]}}"), "GetAddresses", schema, "DEMO.Address");
		assertEquals("C", collection.get(0).getValue("GetAddresses", "Street"));
		assertNull(collection.get(0).getValue("GetAddresses", "City"));
		// a schema without the return type gives no entries
		assertTrue(parser.parseFunctionImportComplexType(json("{'d':{'GetAddress':{'Street':'A'}}}"), "GetAddress", schema, "DEMO.Nope").isEmpty());
	}

	@Test
	public void errorGivesCodeMessageAndLanguageInFlatStandardAndXmlForm() throws Exception {
		// In the flat form message is a string with lang beside it. In the standard form message
		// is an object holding lang and value. A payload with no "error" member gives null rather
		// than an exception.
		ODataError flat = parser.parseOdataError(json("{'error':{'code':'E1','message':'Boom','lang':'de'}}"));
		assertEquals("E1", flat.getErrorCode());
		assertEquals("Boom", flat.getMessage());
		assertEquals("de", flat.getLang());
		ODataError standard = parser.parseOdataError(json("{'error':{'code':'SY/530','message':{'lang':'en','value':'Not found'}}}"));
		assertEquals("SY/530", standard.getErrorCode());
		assertEquals("Not found", standard.getMessage());
		assertEquals("en", standard.getLang());
		assertNull(parser.parseOdataError(json("{'d':{}}")));

		// The XML form is read from a code element and a message element, whose text and xml:lang
		// give the message and the language.
		ODataError xml = new ODataError();
		xml.read(new BufferedReader(new StringReader("<error xmlns='http://schemas.microsoft.com/ado/2007/08/dataservices/metadata'>"
				+ "<code>SY/530</code><message xml:lang='en'>Not found</message></error>")));
		assertEquals("SY/530", xml.getErrorCode());
		assertEquals("Not found", xml.getMessage());
		assertEquals("en", xml.getLang());
	}

	@Test
	public void malformedJsonGivesPartialListNullOrParserException() {
		// The non-object element 5 ends the list: only the first entry is returned, and the
		// well-formed third entry is dropped.
		assertEquals(1, parser.parseODataEntry(json("{'d':[{'Id':'1'},5,{'Id':'3'}]}"), "Products", null).size());
		// A truncated payload gives an empty entry list, while a truncated service document gives
		// null.
		assertTrue(parser.parseODataEntry("{\"d\":[{\"Id\":", "Products", null).isEmpty());
		assertNull(parser.parseODataServiceDocument("{\"d\":{\"EntitySets\":"));
		// parseODataFeed throws instead: for a truncated results array, a top-level array, and a
		// payload without "d".
		for (String malformed : new String[] { "{\"d\":{\"results\":[", "[]", "{\"e\":{}}" }) {
			try {
				parser.parseODataFeed(malformed, "Products", null);
				fail(malformed);
			} catch (ParserException expected) {
			}
		}
		try {
			// parseODataEntries throws on a non-object element, whereas parseODataEntry returns
			// what it has collected so far.
			parser.parseODataEntries("{\"d\":{\"results\":[1]}}", "Products", null, null);
			fail();
		} catch (ParserException expected) {
		}
	}
}
