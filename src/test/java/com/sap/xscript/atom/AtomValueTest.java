/*
 * Round-trips OData entities, feeds, single values, links and error documents through the Atom XML
 * writer and reader, using two CSDL metadata documents loaded from test resources. Writing goes
 * through AtomValue.entryDocument with a context that has no expected set. Reading parses the text
 * into an element and calls getEntity or a related reader with a context bound to the expected
 * set. The tests cover property kinds, spatial shapes, media entries, inline and bind links, patch
 * output, delta feeds, and the error messages for payloads that do not match the metadata.
 */
package com.sap.xscript.atom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.xscript.csdl.CsdlDocument;
import com.sap.xscript.csdl.CsdlParser;
import com.sap.xscript.data.BasicType;
import com.sap.xscript.data.BinaryValue;
import com.sap.xscript.data.BooleanValue;
import com.sap.xscript.data.ByteValue;
import com.sap.xscript.data.ComplexValue;
import com.sap.xscript.data.ComplexValueList;
import com.sap.xscript.data.DataContext;
import com.sap.xscript.data.DataEquality;
import com.sap.xscript.data.DataType;
import com.sap.xscript.data.DataValue;
import com.sap.xscript.data.DataValueList;
import com.sap.xscript.data.DayTimeDuration;
import com.sap.xscript.data.DecimalValue;
import com.sap.xscript.data.DoubleValue;
import com.sap.xscript.data.EntityType;
import com.sap.xscript.data.EntityValue;
import com.sap.xscript.data.EntityValueList;
import com.sap.xscript.data.ErrorResponse;
import com.sap.xscript.data.FloatValue;
import com.sap.xscript.data.GeographyValue;
import com.sap.xscript.data.GeometryValue;
import com.sap.xscript.data.GlobalDateTime;
import com.sap.xscript.data.GuidValue;
import com.sap.xscript.data.IntValue;
import com.sap.xscript.data.LocalDate;
import com.sap.xscript.data.LocalDateTime;
import com.sap.xscript.data.LocalTime;
import com.sap.xscript.data.LongValue;
import com.sap.xscript.data.PropertyInfo;
import com.sap.xscript.data.ShortValue;
import com.sap.xscript.data.StringValue;
import com.sap.xscript.data.UnsignedByte;
import com.sap.xscript.xml.XmlDocument;
import com.sap.xscript.xml.XmlElement;

import java.math.BigDecimal;
import java.util.Scanner;

import org.junit.Test;

public class AtomValueTest {
	private static CsdlDocument metadata(String name) {
		// The "\\A" delimiter matches only at the start of input, so next() returns the whole
		// resource as one string. The parser also receives the service root used by the contexts
		// below.
		String xml = new Scanner(AtomValueTest.class.getResourceAsStream("/com/sap/xscript/atom/" + name), "UTF-8").useDelimiter("\\A").next();
		return new CsdlParser().parse(xml, "http://host/svc/");
	}

	/**
	 * Loaded once per class. V2 supplies the Store types used by the older-protocol tests; V4
	 * supplies the Geo types with enums, collections and spatial properties.
	 */
	private static final CsdlDocument V2 = metadata("v2.xml");
	private static final CsdlDocument V4 = metadata("v4.xml");
	/**
	 * Declares the default, d: and m: namespaces so that the hand-written fragments below can use
	 * those prefixes.
	 */
	private static final String NS2 = " xmlns=\"http://www.w3.org/2005/Atom\" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"";

	/**
	 * A null set gives a plain context for writing. A named set makes the readers attach that
	 * entity set to the entities they build, which the later getEntitySet assertions rely on.
	 */
	private static DataContext context(CsdlDocument csdl, String set) {
		DataContext context = new DataContext(csdl);
		context.setServiceRoot("http://host/svc/");
		return (set == null) ? context : context.withExpected(csdl.getEntitySet(set));
	}

	private static XmlElement xml(String text) {
		// Returns the root element of the parsed text, the form every AtomValue reader takes.
		return XmlDocument.parseMixed(text, true).getRootElement();
	}

	/**
	 * Writes the entity as an entry, parses the text and reads it back.
	 */
	private static EntityValue roundTrip(EntityValue entity, CsdlDocument csdl, String set) {
		// Writing uses no expected set but reading does, so the read-back entity knows its set
		// even though the text names only the type.
		String text = AtomValue.entryDocument(entity, context(csdl, null)).toString();
		return AtomValue.getEntity(xml(text), entity.getEntityType(), context(csdl, set));
	}

	/**
	 * Compares only properties that are set on the expected entity, using DataEquality so that
	 * distinct objects with equal content match; unset properties are skipped.
	 */
	private static void assertSameValues(EntityValue expected, EntityValue actual) {
		for (PropertyInfo property : expected.getEntityType().getStructuralProperties()) {
			if (expected.hasDataValue(property)) {
				assertTrue(property.getName(), DataEquality.singleton.equal(expected.getDataValue(property), actual.getDataValue(property)));
			}
		}
	}

	@Test
	public void writesAndReadsV2EntryWithEveryPropertyKind() {
		EntityType type = V2.getEntityType("Store.Item");
		EntityValue item = EntityValue.ofType(type);
		item.setDataValue(type.getProperty("ID"), IntValue.of(1));
		// The ampersand and angle brackets check that text is escaped on write and unescaped on
		// read.
		item.setDataValue(type.getProperty("Name"), StringValue.of("Chair & <Table>"));
		item.setDataValue(type.getProperty("Data"), BinaryValue.of(new byte[] {1, 2, (byte)255}));
		item.setDataValue(type.getProperty("Active"), BooleanValue.of(true));
		item.setDataValue(type.getProperty("Small"), ByteValue.of((byte)-5));
		item.setDataValue(type.getProperty("Tiny"), UnsignedByte.of(200));
		item.setDataValue(type.getProperty("Short"), ShortValue.of((short)300));
		item.setDataValue(type.getProperty("Big"), LongValue.of(9000000000L));
		item.setDataValue(type.getProperty("Price"), DecimalValue.of(new BigDecimal("12.50")));
		// Positive infinity checks that the special float value survives the round trip.
		item.setDataValue(type.getProperty("Ratio"), FloatValue.of(Float.POSITIVE_INFINITY));
		item.setDataValue(type.getProperty("Score"), DoubleValue.of(2.25));
		item.setDataValue(type.getProperty("Uid"), GuidValue.parse("00112233-4455-6677-8899-aabbccddeeff"));
		item.setDataValue(type.getProperty("Created"), LocalDateTime.parse("2023-11-14T22:13:20"));
		item.setDataValue(type.getProperty("Changed"), GlobalDateTime.parse("2023-11-14T22:13:20+01:00"));
		item.setDataValue(type.getProperty("Opens"), DayTimeDuration.parse("PT8H30M"));
		ComplexValue address = ComplexValue.ofType(V2.getComplexTypes().get("Store.Addr"));
		address.setDataValue(address.getComplexType().getProperty("City"), StringValue.of("Town"));
		item.setDataValue(type.getProperty("Address"), address);
		// Setting null, unlike leaving the property unset, makes it present with a null value. The
		// writer emits m:null and the reader keeps hasDataValue true.
		item.setDataValue(type.getProperty("Note"), null);
		String text = AtomValue.entryDocument(item, context(V2, null)).toString();
		// The written Int64 value carries an explicit m:type attribute, as the expected fragment
		// shows.
		assertTrue(text, text.contains("<d:Big m:type=\"Edm.Int64\">9000000000</d:Big>"));
		assertTrue(text, text.contains("<d:Note m:null=\"true\"/>"));
		assertTrue(text, text.contains("term=\"Store.Item\""));
		EntityValue back = roundTrip(item, V2, "Items");
		assertSameValues(item, back);
		assertTrue(back.hasDataValue(type.getProperty("Note")));
		assertNull(back.getDataValue(type.getProperty("Note")));
		// An entity that has been read back is not new, and it takes its set name from the reading
		// context.
		assertFalse(back.isNew());
		assertEquals("Items", back.getEntitySet().getName());
	}

	@Test
	public void writesAndReadsV4EntryWithGeographyEnumsAndCollections() {
		EntityType type = V4.getEntityType("Geo.Place");
		EntityValue place = EntityValue.ofType(type);
		place.setDataValue(type.getProperty("ID"), LongValue.of(4));
		place.setDataValue(type.getProperty("Kind"), V4.getEnumTypes().get("Geo.Kind").getMember("Lake"));
		place.setDataValue(type.getProperty("Founded"), LocalDate.parse("1999-12-31"));
		place.setDataValue(type.getProperty("Opens"), LocalTime.parse("07:15:00"));
		place.setDataValue(type.getProperty("Trip"), DayTimeDuration.parse("P1DT2H"));
		// The SRID prefix gives the point a spatial reference code, which is asserted after
		// reading. The polygon's second ring checks that interior rings round-trip.
		place.setDataValue(type.getProperty("Spot"), GeographyValue.parseAnyWKT("SRID=4326;Point(8.5 47.25)", true));
		place.setDataValue(type.getProperty("Area"), GeometryValue.parseAnyWKT("Polygon((0 0,4 0,4 4,0 0),(1 1,2 1,2 2,1 1))", false));
		place.setDataValue(type.getProperty("Route"), GeographyValue.parseAnyWKT("MultiLineString((1 2,3 4),(5 6,7 8))", false));
		DataValueList names = new DataValueList().withType(type.getProperty("Names").getType());
		names.add(StringValue.of("a"));
		names.add(StringValue.of("b"));
		place.setDataValue(type.getProperty("Names"), names);
		ComplexValueList tags = new ComplexValueList().withType(type.getProperty("Tags").getType());
		ComplexValue tag = ComplexValue.ofType(V4.getComplexTypes().get("Geo.Tag"));
		tag.setDataValue(tag.getComplexType().getProperty("Text"), StringValue.of("t"));
		tags.add(tag);
		place.setDataValue(type.getProperty("Tags"), tags);
		// Extra is not declared in the type. It is written as a dynamic property and comes back
		// printing "5".
		place.getDynamicProperties().set("Extra", IntValue.of(5));
		String text = AtomValue.entryDocument(place, context(V4, null)).toString();
		// The GML position keeps the coordinate order of the WKT point.
		assertTrue(text, text.contains("<g:pos>8.5 47.25</g:pos>"));
		EntityValue back = roundTrip(place, V4, "Places");
		assertSameValues(place, back);
		assertEquals("5", back.getDynamicProperties().get("Extra").toString());
		assertEquals(4326, ((GeographyValue)back.getDataValue(type.getProperty("Spot"))).getSrsCode());
	}

	/**
	 * A server-style entry with a weak etag (the &quot; entities decode to quotes), an edit link,
	 * an inline feed of parts, the type category and an undeclared Unknown property that the
	 * reader must tolerate.
	 */
	private static final String SERVER_ITEM = "<entry" + NS2 + " m:etag=\"W/&quot;3&quot;\"><id>http://host/svc/Items(1)</id><title/>"
			+ "<link rel=\"edit\" href=\"Items(1)\"/>"
			+ "<link rel=\"http://schemas.microsoft.com/ado/2007/08/dataservices/related/Parts\" type=\"application/atom+xml;type=feed\" href=\"Items(1)/Parts\">"
			+ "<m:inline><feed><entry><id>http://host/svc/Parts(7)</id><content type=\"application/xml\"><m:properties><d:PartID m:type=\"Edm.Int32\">7</d:PartID><d:Label>Leg</d:Label></m:properties></content></entry></feed></m:inline></link>"
			+ "<category term=\"Store.Item\" scheme=\"http://schemas.microsoft.com/ado/2007/08/dataservices/scheme\"/>"
			+ "<content type=\"application/xml\"><m:properties><d:ID m:type=\"Edm.Int32\">1</d:ID><d:Name>Chair</d:Name><d:Unknown>x</d:Unknown></m:properties></content></entry>";

	@Test
	public void readsServerEntryWithEtagLinksAndInlineFeed() {
		EntityValue item = AtomValue.getEntity(xml(SERVER_ITEM), V2.getEntityType("Store.Item"), context(V2, "Items"));
		assertEquals("W/\"3\"", item.getEntityTag());
		// The absolute id loses its service-root prefix, leaving Items(1) as both the entity ID
		// and the edit link.
		assertEquals("Items(1)", item.getEntityID());
		assertEquals("Items(1)", item.getEditLink());
		assertEquals(1, item.getInt(item.getEntityType().getProperty("ID")));
		// The inline feed becomes the navigation property's list. Its read link comes from the
		// link href, and its entries get the Parts set.
		EntityValueList parts = (EntityValueList)item.getDataValue(item.getEntityType().getProperty("Parts"));
		assertEquals("Items(1)/Parts", parts.getReadLink());
		assertEquals("Leg", parts.get(0).getString(parts.get(0).getEntityType().getProperty("Label")));
		assertEquals("Parts", parts.get(0).getEntitySet().getName());
	}

	@Test
	public void readsMediaEntry() {
		// In a media entry, m:properties sits directly under entry. The content element carries
		// the media type and an absolute src, and the edit-media link supplies the stream's edit
		// link and etag.
		String text = "<entry" + NS2 + "><id>http://host/svc/Photos(2)</id>"
				+ "<link rel=\"edit-media\" m:etag=\"m1\" href=\"Photos(2)/$value\"/>"
				+ "<content type=\"image/png\" src=\"http://host/svc/Photos(2)/$value\"/>"
				+ "<m:properties><d:PhotoID m:type=\"Edm.Int32\">2</d:PhotoID><d:Title>Sun</d:Title></m:properties></entry>";
		EntityValue photo = AtomValue.getEntity(xml(text), V2.getEntityType("Store.Photo"), context(V2, "Photos"));
		assertEquals("image/png", photo.getMediaType());
		// The absolute src becomes relative to the service root, matching the edit-media href.
		assertEquals("Photos(2)/$value", photo.getMediaStream().getReadLink());
		assertEquals("Photos(2)/$value", photo.getMediaStream().getEditLink());
		assertEquals("m1", photo.getMediaStream().getEntityTag());
		assertEquals("Sun", photo.getString(photo.getEntityType().getProperty("Title")));
		String written = AtomValue.entryDocument(photo, context(V2, null)).toString();
		// When written back, the content element with the relative src comes before m:properties.
		assertTrue(written, written.contains("<content type=\"image/png\" src=\"Photos(2)/$value\"/><m:properties>"));
	}

	@Test
	public void readsFeedWithCountAndNextLink() {
		// The feed reports a count of 12 but holds two entries, so the total count comes from
		// m:count rather than from the number of entries. The next link is made relative.
		String text = "<feed" + NS2 + "><id>x</id><m:count>12</m:count>"
				+ "<entry><id>http://host/svc/Parts(1)</id><content type=\"application/xml\"><m:properties><d:PartID>1</d:PartID></m:properties></content></entry>"
				+ "<entry><id>http://host/svc/Parts(2)</id><content type=\"application/xml\"><m:properties><d:PartID>2</d:PartID></m:properties></content></entry>"
				+ "<link rel=\"next\" href=\"http://host/svc/Parts?$skiptoken=2\"/></feed>";
		EntityType part = V2.getEntityType("Store.Part");
		EntityValueList list = AtomValue.getEntityList(xml(text), DataType.listOf(part), context(V2, "Parts"));
		assertEquals(2, list.length());
		assertEquals(2, list.get(1).getInt(part.getProperty("PartID")));
		assertEquals(Long.valueOf(12), list.getTotalCount());
		assertEquals("Parts?$skiptoken=2", list.getNextLink());
	}

	@Test
	public void readsSinglePropertyValue() {
		EntityType type = V2.getEntityType("Store.Item");
		// A lone property element is read against the property's declared type; the m:type
		// attribute on the decimal is accepted.
		DataValue name = AtomValue.getValue(xml("<d:Name" + NS2 + ">Chair</d:Name>"), type.getProperty("Name").getType(), context(V2, "Items"));
		assertEquals("Chair", name.toString());
		DataValue price = AtomValue.getValue(xml("<d:Price" + NS2 + " m:type=\"Edm.Decimal\">1.5</d:Price>"), type.getProperty("Price").getType(), context(V2, "Items"));
		assertEquals("1.5", price.toString());
	}

	@Test
	public void readsErrorDocument() {
		// The code, the message, the language from xml:lang and the raw inner-error XML are each
		// taken from the error document.
		String text = "<m:error xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"><m:code>SY/530</m:code>"
				+ "<m:message xml:lang=\"en\">Not found</m:message><m:innererror><m:transactionid>1</m:transactionid></m:innererror></m:error>";
		ErrorResponse error = AtomValue.errorResponse(xml(text), context(V2, null));
		assertEquals("SY/530", error.getCode());
		assertEquals("Not found", error.getMessage());
		assertEquals("en", error.getLanguage());
		assertTrue(error.getInnerDetails().contains("<m:transactionid>1</m:transactionid>"));
		// An empty error element yields an empty code and a null language rather than an
		// exception.
		ErrorResponse empty = AtomValue.errorResponse(xml("<error/>"), context(V2, null));
		assertEquals("", empty.getCode());
		assertNull(empty.getLanguage());
	}

	@Test
	public void rejectsPayloadsThatDoNotMatchTheType() {
		EntityType type = V2.getEntityType("Store.Item");
		// Each row pairs an entry body with the AtomException message expected for it. The rows
		// cover a missing id, a missing content, a missing properties element, and values that do
		// not parse as the declared int and boolean types.
		String[][] cases = {
			{"<content type=\"application/xml\"><m:properties><d:ID>1</d:ID></m:properties></content>", "atom entry missing id element"},
			{"<id>i</id>", "atom entry missing content element"},
			{"<id>i</id><content/>", "content element missing properties element"},
			{"<id>i</id><content><m:properties><d:ID>one</d:ID></m:properties></content>", "Cannot parse value 'one' as type 'int'."},
			{"<id>i</id><content><m:properties><d:Active>maybe</d:Active></m:properties></content>", "Cannot parse value 'maybe' as type 'boolean'."},
		};
		for (String[] c : cases) {
			try {
				AtomValue.getEntity(xml("<entry" + NS2 + ">" + c[0] + "</entry>"), type, context(V2, "Items"));
				fail(c[0]);
			} catch (AtomException e) {
				assertEquals(c[1], e.getMessage());
			}
		}
		try {
			// Passing an entity type where a list type is required fails before any entries are
			// read.
			AtomValue.getEntityList(xml("<feed/>"), type, context(V2, "Items"));
			fail();
		} catch (AtomException e) {
			assertTrue(e.getMessage().startsWith("expected entity list type"));
		}
		EntityType place = V4.getEntityType("Geo.Place");
		try {
			// Sea is not a member of Geo.Kind, so the enum value cannot be resolved.
			AtomValue.getValue(xml("<d:Kind" + NS2 + ">Sea</d:Kind>"), place.getProperty("Kind").getType(), context(V4, "Places"));
			fail();
		} catch (AtomException e) {
			assertEquals("Undefined enum member: Geo.Kind, Sea", e.getMessage());
		}
		try {
			// A LineString given for the point-typed Spot property does not parse.
			AtomValue.getValue(xml("<d:Spot" + NS2 + "><g:LineString xmlns:g=\"http://www.opengis.net/gml\"><g:pos>1 2</g:pos><g:pos>3 4</g:pos></g:LineString></d:Spot>"), place.getProperty("Spot").getType(), context(V4, "Places"));
			fail();
		} catch (AtomException e) {
			assertTrue(e.getMessage().startsWith("Cannot parse value"));
		}
	}

	@Test
	public void parsesAndFormatsLinks() {
		// A dataservices uri element, the V2 form of an entity reference.
		String uri = "<uri xmlns=\"http://schemas.microsoft.com/ado/2007/08/dataservices\">http://host/svc/Parts(7)</uri>";
		EntityType part = V2.getEntityType("Store.Part");
		// parseLink strips the service root and reads the key from the parenthesised segment, so
		// PartID 7 is available on a result flagged as a reference.
		EntityValue link = AtomValue.parseLink(xml(uri), part, context(V2, "Parts"));
		assertTrue(link.isReference());
		assertEquals("Parts(7)", link.getReadLink());
		assertEquals(7, link.getInt(part.getProperty("PartID")));
		// The total count comes from m:count. The relative Other(1) keeps its read link but yields
		// no key.
		EntityValueList links = AtomValue.parseLinks(xml("<links xmlns=\"http://schemas.microsoft.com/ado/2007/08/dataservices\"><m:count xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">5</m:count>" + uri + "<uri>Other(1)</uri></links>"), part, context(V2, "Parts"));
		assertEquals(2, links.length());
		assertEquals(Long.valueOf(5), links.getTotalCount());
		assertEquals("Other(1)", links.get(1).getReadLink());
		assertFalse(links.get(1).hasKey());
		// The V4 reference form is an m:ref element whose id attribute holds the entity URL.
		EntityValue region = AtomValue.parseLink(xml("<m:ref xmlns:m=\"http://docs.oasis-open.org/odata/ns/metadata\" id=\"http://host/svc/Regions('CH')\"/>"), V4.getEntityType("Geo.Region"), context(V4, "Regions"));
		assertEquals("Regions('CH')", region.getReadLink());
		// Formatting writes an XML declaration and a d:uri element holding the relative read link.
		assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?><d:uri xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\">Parts(7)</d:uri>", AtomValue.formatLink(link, context(V2, null)).toString());
		assertTrue(AtomValue.formatLink(region, context(V4, null)).toString().endsWith(" id=\"Regions('CH')\"/>"));
		try {
			// A uri starting with $ is taken as a Content-ID reference; $1 is refused here with
			// the message below.
			AtomValue.parseLink(xml("<uri>$1</uri>"), part, context(V2, "Parts"));
			fail();
		} catch (AtomException e) {
			assertEquals("Invalid Content-ID reference in link: $1.", e.getMessage());
		}
	}

	@Test
	public void writesNewRelatedEntitiesInlineAndExistingOnesAsBindLinks() {
		EntityType item = V2.getEntityType("Store.Item");
		EntityType part = V2.getEntityType("Store.Part");
		// inSet gives the parent an entity set, from which the writer builds the navigation href
		// Items(1)/Parts.
		EntityValue parent = EntityValue.ofType(item).inSet(V2.getEntitySet("Items"));
		parent.setDataValue(item.getProperty("ID"), IntValue.of(1));
		EntityValue created = EntityValue.ofType(part);
		created.setDataValue(part.getProperty("PartID"), IntValue.of(8));
		EntityValue existing = AtomValue.parseLink(xml("<uri>http://host/svc/Parts(7)</uri>"), part, context(V2, "Parts"));
		EntityValueList parts = new EntityValueList().withType(item.getProperty("Parts").getType());
		parts.add(created);
		parts.add(existing);
		parent.setDataValue(item.getProperty("Parts"), parts);
		String text = AtomValue.entryDocument(parent, context(V2, null)).toString();
		// The new part is written inline as a feed entry with a generated odata:entry id. The
		// existing reference becomes a separate link to Parts(7) typed as an entry.
		assertTrue(text, text.contains("<link rel=\"http://schemas.microsoft.com/ado/2007/08/dataservices/related/Parts\" type=\"application/atom+xml;type=feed\" title=\"Store.Part\" href=\"Items(1)/Parts\"><m:inline><feed><entry><id>odata:entry:"));
		assertTrue(text, text.contains("<link rel=\"http://schemas.microsoft.com/ado/2007/08/dataservices/related/Parts\" href=\"Parts(7)\" type=\"application/atom+xml;type=entry\""));
		// With the reference link's href altered, reading back yields a parts list flagged as a
		// reference.
		EntityValue back = AtomValue.getEntity(xml(text.replace(" href=\"Parts(7)\"", " href=\"x\"")), item, context(V2, "Items"));
		assertTrue(((EntityValueList)back.getDataValue(item.getProperty("Parts"))).isReference());
		// With the reference link removed, only the inline feed remains, and its first entry is
		// the new part with PartID 8.
		back = AtomValue.getEntity(xml(text.replaceAll("<link [^>]*href=\"Parts\\(7\\)\"[^>]*/>", "")), item, context(V2, "Items"));
		assertEquals(8, ((EntityValueList)back.getDataValue(item.getProperty("Parts"))).get(0).getInt(part.getProperty("PartID")));
	}

	@Test
	public void writesAndReadsEveryGmlShape() {
		// Each WKT shape is tried as geography with SRID 4326 and as geometry without one. It is
		// formatted to GML inside a d:Shape element and parsed back against its own type.
		String[] shapes = {"Point(1 2)", "LineString(1 2,3 4)", "Polygon((0 0,4 0,4 4,0 0))", "MultiPoint((1 2),(3 4))",
			"MultiLineString((1 2,3 4),(5 6,7 8))", "MultiPolygon(((0 0,1 0,1 1,0 0)),((2 2,3 2,3 3,2 2)))", "Collection(Point(1 2),LineString(1 2,3 4))"};
		for (String wkt : shapes) {
			for (boolean geography : new boolean[] {true, false}) {
				DataValue value = geography ? GeographyValue.parseAnyWKT("SRID=4326;" + wkt, true) : GeometryValue.parseAnyWKT(wkt, false);
				XmlElement element = XmlElement.withName("d:Shape");
				GeoAtom.format(element, value);
				DataValue back = GeoAtom.parse(xml(element.toString()), value.getDataType());
				assertTrue(wkt, DataEquality.singleton.equal(value, back));
				if (!wkt.startsWith("Point")) {
					// Parsing a non-point shape against a point type returns null rather than
					// throwing.
					assertNull(wkt, GeoAtom.parse(xml(element.toString()), geography ? BasicType.GEOGRAPHY_POINT : BasicType.GEOMETRY_POINT));
				}
			}
		}
	}

	@Test
	public void patchWritesOnlyChangedValues() {
		EntityType type = V2.getEntityType("Store.Part");
		// The part is read from a payload, so it carries the old values that patch output compares
		// against.
		EntityValue part = AtomValue.getEntity(xml("<entry" + NS2 + "><id>http://host/svc/Parts(7)</id><content><m:properties><d:PartID>7</d:PartID><d:Label>Leg</d:Label></m:properties></content></entry>"), type, context(V2, "Parts"));
		DataContext patch = context(V2, null);
		// With bind options 2, unchanged properties are left out, so nothing is written for Label
		// until it changes to Arm.
		patch.setBindOptions(2);
		assertFalse(AtomValue.entryDocument(part, patch).toString().contains("<d:Label>"));
		part.setDataValue(type.getProperty("Label"), StringValue.of("Arm"));
		String text = AtomValue.entryDocument(part, patch).toString();
		assertTrue(text, text.contains("<m:properties><d:Label>Arm</d:Label></m:properties>"));
		// With bind options 4, PartID is written alongside the changed Label.
		patch.setBindOptions(4);
		assertTrue(AtomValue.entryDocument(part, patch).toString().contains("<d:PartID m:type=\"Edm.Int32\">7</d:PartID><d:Label>Arm</d:Label>"));
		// A freshly built entity has no old values, so patch output for it throws UsageException.
		EntityValue fresh = EntityValue.ofType(type);
		fresh.setDataValue(type.getProperty("Label"), StringValue.of("x"));
		try {
			AtomValue.entryDocument(fresh, patch);
			fail();
		} catch (com.sap.xscript.core.UsageException e) {
			assertEquals("Attempted to update (patch) an entity without 'old' values.", e.getMessage());
		}
	}

	@Test
	public void readsDeltaFeed() {
		String ns = " xmlns=\"http://www.w3.org/2005/Atom\" xmlns:d=\"http://docs.oasis-open.org/odata/ns/data\" xmlns:m=\"http://docs.oasis-open.org/odata/ns/metadata\" xmlns:t=\"http://purl.org/atompub/tombstones/1.0\"";
		// The delta feed holds a deleted entry, a changed link, a deleted link and a delta link.
		String text = "<feed" + ns + "><t:deleted-entry ref=\"http://host/svc/Places(5)\" when=\"2024-01-01T00:00:00Z\" reason=\"deleted\"/>"
				+ "<m:link source=\"Places(1)\" relationship=\"Region\" target=\"Regions('CH')\"/><m:deleted-link source=\"Places(2)\" relationship=\"Region\"/>"
				+ "<link rel=\"http://docs.oasis-open.org/odata/ns/delta\" href=\"Places?$deltatoken=9\"/></feed>";
		EntityType place = V4.getEntityType("Geo.Place");
		EntityValueList list = AtomValue.getEntityList(xml(text), DataType.listOf(place), context(V4, "Places"));
		assertEquals("Places?$deltatoken=9", list.getDeltaLink());
		assertTrue(list.get(0).isDeleted());
		// The key ID 5 is read from the ref of the deleted entry, and its when attribute becomes
		// the delta time.
		assertEquals(5L, list.get(0).getLong(place.getProperty("ID")));
		assertEquals("2024-01-01T00:00:00Z", list.get(0).getDeltaTime().toString());
		assertEquals(2, list.getChangedLinks().length());
		// The changed link's target resolves to a Region entity with Code CH. The deleted link
		// keeps its source property, Region.
		assertEquals("CH", list.getChangedLinks().get(0).getTarget().getString(V4.getEntityType("Geo.Region").getProperty("Code")));
		assertTrue(list.getChangedLinks().get(1).isDeleted());
		assertEquals("Region", list.getChangedLinks().get(1).getSourceProperty().getName());
	}
}
