/*
 * Tests the conversion between JSON payloads and typed entity, complex, list, link and error
 * values for two metadata documents. One uses the d-wrapped layout with __metadata blocks and the
 * other uses @odata annotations. Both are parsed once from classpath resources, and context builds
 * a DataContext with a fixed service root and, when a set name is given, an expected entity set.
 * The reader uses these to turn absolute ids and links into ones relative to that root. Most tests
 * parse a payload, check the typed getters, write it back with fromEntityValue and compare values
 * with DataEquality.
 */
package com.sap.xscript.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.xscript.csdl.CsdlDocument;
import com.sap.xscript.csdl.CsdlParser;
import com.sap.xscript.data.ComplexValue;
import com.sap.xscript.data.DataContext;
import com.sap.xscript.data.DataEquality;
import com.sap.xscript.data.DataType;
import com.sap.xscript.data.DataValue;
import com.sap.xscript.data.EntityType;
import com.sap.xscript.data.EntityValue;
import com.sap.xscript.data.EntityValueList;
import com.sap.xscript.data.ErrorResponse;
import com.sap.xscript.data.GeographyPoint;
import com.sap.xscript.data.PropertyInfo;

import java.util.Scanner;

import org.junit.Test;

public class JsonValueTest {
	private static CsdlDocument metadata(String name) {
		// The \A delimiter matches only at the start of input, so next() returns the whole
		// resource as one string. The base passed to the parser is the same root that context
		// sets.
		String xml = new Scanner(JsonValueTest.class.getResourceAsStream("/com/sap/xscript/atom/" + name), "UTF-8").useDelimiter("\\A").next();
		return new CsdlParser().parse(xml, "http://host/svc/");
	}

	/**
	 * These are loaded in static initialisers, so an unreadable or invalid resource breaks class
	 * initialisation and every test in the class fails with it.
	 */
	private static final CsdlDocument V2 = metadata("v2.xml");
	private static final CsdlDocument V4 = metadata("v4.xml");

	private static DataContext context(CsdlDocument csdl, String set) {
		DataContext context = new DataContext(csdl);
		context.setServiceRoot("http://host/svc/");
		// A null set name leaves the context without an expected set, which the write-only calls
		// below rely on.
		return (set == null) ? context : context.withExpected(csdl.getEntitySet(set));
	}

	private static JsonObject json(String text) {
		// Single quotes become double quotes first, then backticks become apostrophes. In the
		// other order every backtick would end up as a double quote, so payloads use backticks for
		// literal apostrophes inside strings.
		return (JsonObject)JsonReader.read(text.replace('\'', '"').replace('`', '\''));
	}

	private static PropertyInfo p(EntityValue e, String name) {
		return e.getEntityType().getProperty(name);
	}

	/**
	 * After the json helper, the escaped \' pairs in etag become \" inside a JSON string, so the
	 * tag reads as W/"3". Tiny exceeds the signed byte range, Big and Price arrive as strings, and
	 * Created and Changed use the /Date(ms)/ form. Parts is an expanded list under results.
	 */
	private static final String V2_ITEM = "{'d':{'__metadata':{'uri':'http://host/svc/Items(1)','type':'Store.Item','etag':'W/\\'3\\''},"
			+ "'ID':1,'Name':'Chair','Data':'AQID','Active':true,'Small':-5,'Tiny':200,'Short':300,'Big':'9000000000','Price':'12.50',"
			+ "'Ratio':'1.5','Score':'2.25','Uid':'00112233-4455-6677-8899-aabbccddeeff','Created':'/Date(1700000000000)/',"
			+ "'Changed':'/Date(1700000000000+0060)/','Opens':'PT8H30M','Address':{'__metadata':{'type':'Store.Addr'},'Street':'Main','City':'Town'},"
			+ "'Note':null,'Parts':{'results':[{'__metadata':{'uri':'http://host/svc/Parts(7)','type':'Store.Part'},'PartID':7,'Label':'Leg'}]}}}";

	@Test
	public void readsV2Entity() {
		DataContext context = context(V2, "Items");
		// The d envelope is unwrapped and the object is read as Store.Item. The expected Items set
		// and the service root shorten the absolute uri to the id Items(1).
		EntityValue item = (EntityValue)JsonValue.parseDocument(json(V2_ITEM), V2.getEntityType("Store.Item"), context);
		assertEquals("Items(1)", item.getEntityID());
		assertEquals("W/\"3\"", item.getEntityTag());
		assertEquals("Chair", item.getString(p(item, "Name")));
		// Data is base64 and decodes to three bytes.
		assertEquals(3, item.getBinary(p(item, "Data")).length);
		assertTrue(item.getBoolean(p(item, "Active")));
		assertEquals(-5, item.getByte(p(item, "Small")));
		// 200 only fits because Tiny is read as an unsigned byte; a signed byte stops at 127.
		assertEquals(200, item.getUnsignedByte(p(item, "Tiny")));
		assertEquals(9000000000L, item.getLong(p(item, "Big")));
		// The decimal keeps the scale of its string form, so 12.50 is not reduced to 12.5.
		assertEquals("12.50", item.getDecimal(p(item, "Price")).toPlainString());
		assertEquals(1.5f, item.getFloat(p(item, "Ratio")), 0);
		assertEquals("00112233-4455-6677-8899-aabbccddeeff", item.getDataValue(p(item, "Uid")).toString());
		// Created has no offset and yields a local date-time. Changed adds +0060, an offset in
		// minutes, so its UTC form is one hour before the local value built from the same
		// milliseconds.
		assertEquals("2023-11-14T22:13:20", item.getDataValue(p(item, "Created")).toString());
		assertEquals("2023-11-14T21:13:20Z", item.getDataValue(p(item, "Changed")).toString());
		assertEquals("PT8H30M", item.getDataValue(p(item, "Opens")).toString());
		assertEquals("Town", ((ComplexValue)item.getDataValue(p(item, "Address"))).getString(V2.getComplexTypes().get("Store.Addr").getProperty("City")));
		assertNull(item.getDataValue(p(item, "Note")));
		// The expanded results array becomes an EntityValueList of Store.Part entities.
		EntityValueList parts = (EntityValueList)item.getDataValue(p(item, "Parts"));
		assertEquals("Leg", parts.get(0).getString(parts.get(0).getEntityType().getProperty("Label")));
		assertFalse(item.isNew());
	}

	@Test
	public void writesV2EntityThatReadsBack() {
		DataContext context = context(V2, "Items");
		EntityValue item = (EntityValue)JsonValue.parseDocument(json(V2_ITEM), V2.getEntityType("Store.Item"), context);
		// Only values from getStructuralProperties are copied into a fresh entity, so the write
		// depends on those values and the type alone, not on the read entity's uri or etag.
		EntityValue copy = EntityValue.ofType(item.getEntityType());
		for (PropertyInfo property : item.getEntityType().getStructuralProperties()) {
			copy.setDataValue(property, item.getDataValue(property));
		}
		JsonObject body = (JsonObject)JsonValue.fromEntityValue(copy, context(V2, null));
		// The long is written as a JSON string, and the local date-time goes back to the
		// /Date(ms)/ form.
		assertEquals("'9000000000'", body.get("Big").toString().replace('"', '\''));
		assertEquals("\"/Date(1700000000000)/\"", body.get("Created").toString());
		assertEquals("Store.Item", body.getObject("__metadata").getString("type"));
		// The writer returns only the inner object, so it is wrapped in d again before being read
		// back. Every structural value must then compare equal to the one first read.
		JsonObject wrapped = new JsonObject();
		wrapped.set("d", body);
		EntityValue back = (EntityValue)JsonValue.parseDocument(json(wrapped.toString()), item.getEntityType(), context(V2, "Items"));
		for (PropertyInfo property : item.getEntityType().getStructuralProperties()) {
			assertTrue(property.getName(), DataEquality.singleton.equal(item.getDataValue(property), back.getDataValue(property)));
		}
	}

	@Test
	public void readsV2AndV4EntityListsWithCountAndNextLink() {
		EntityType part = V2.getEntityType("Store.Part");
		// __count arrives as a string and becomes a Long. The absolute __next link is shortened to
		// be relative to the service root.
		EntityValueList v2 = (EntityValueList)JsonValue.parseDocument(json("{'d':{'results':[{'PartID':1},{'PartID':2}],'__count':'5','__next':'http://host/svc/Parts?$skiptoken=2'}}"), DataType.listOf(part), context(V2, "Parts"));
		assertEquals(2, v2.length());
		assertEquals(Long.valueOf(5), v2.getTotalCount());
		assertEquals("Parts?$skiptoken=2", v2.getNextLink());
		// A bare array directly under d is accepted as well and carries no total count.
		EntityValueList v1 = (EntityValueList)JsonValue.parseDocument(json("{'d':[{'PartID':3}]}"), DataType.listOf(part), context(V2, "Parts"));
		assertEquals(1, v1.length());
		assertNull(v1.getTotalCount());
		EntityType place = V4.getEntityType("Geo.Place");
		// The annotated layout holds the rows in value, with @odata.count and @odata.nextLink. The
		// $metadata#Places context fragment attaches each row to Places even though this context
		// was built without a set.
		EntityValueList v4 = (EntityValueList)JsonValue.parseDocument(json("{'@odata.context':'$metadata#Places','@odata.count':3,'value':[{'ID':1},{'ID':2}],'@odata.nextLink':'Places?$skip=2'}"), DataType.listOf(place), context(V4, null));
		assertEquals(2, v4.length());
		assertEquals(Long.valueOf(3), v4.getTotalCount());
		assertEquals("Places?$skip=2", v4.getNextLink());
		assertEquals("Places", v4.get(1).getEntitySet().getName());
	}

	@Test
	public void readsAndWritesV4Entity() {
		DataContext context = context(V4, "Places");
		// Covers an enum, a date, a time of day, a duration, an offset date-time, a GeoJSON point
		// with a named crs, a polygon with one hole and a multi-line. It also covers primitive and
		// complex collections, NaN sent as a string, the undeclared Extra field and an expanded
		// Region.
		String text = "{'@odata.context':'$metadata#Places/$entity','@odata.etag':'W/\\'1\\'','@odata.id':'Places(4)','ID':4,'Kind':'Lake','Founded':'1999-12-31',"
				+ "'Opens':'07:15:00','Trip':'P1DT2H','Seen':'2024-01-02T03:04:05+01:00','Spot':{'type':'Point','coordinates':[8.5,47.25],'crs':{'type':'name','properties':{'name':'EPSG:4326'}}},"
				+ "'Area':{'type':'Polygon','coordinates':[[[0,0],[4,0],[4,4],[0,0]],[[1,1],[2,1],[2,2],[1,1]]]},"
				+ "'Route':{'type':'MultiLineString','coordinates':[[[1,2],[3,4]],[[5,6],[7,8]]]},"
				+ "'Names':['a','b'],'Tags':[{'Text':'t'}],'Score':'NaN','Extra':'open','Region':{'Code':'CH'}}";
		EntityValue place = (EntityValue)JsonValue.parseDocument(json(text), V4.getEntityType("Geo.Place"), context);
		assertEquals("Lake", place.getDataValue(p(place, "Kind")).toString());
		assertEquals("1999-12-31", place.getDataValue(p(place, "Founded")).toString());
		// The +01:00 offset is subtracted to reach UTC, so 03:04:05 becomes 02:04:05Z.
		assertEquals("2024-01-02T02:04:05Z", place.getDataValue(p(place, "Seen")).toString());
		assertEquals(47.25, ((GeographyPoint)place.getDataValue(p(place, "Spot"))).getY(), 0);
		// A field that the type does not declare is kept among the dynamic properties.
		assertEquals("open", place.getDynamicProperties().get("Extra").toString());
		// The expanded Region is assigned the Regions entity set.
		assertEquals("Regions", ((EntityValue)place.getDataValue(p(place, "Region"))).getEntitySet().getName());
		assertTrue(Double.isNaN(place.getDouble(p(place, "Score"))));
		// The written body names the type with a leading #, writes NaN as a string and leaves out
		// the Region value.
		JsonObject body = (JsonObject)JsonValue.fromEntityValue(place, context(V4, null));
		assertEquals("\"#Geo.Place\"", body.get("@odata.type").toString());
		assertEquals("4", body.get("ID").toString());
		assertEquals("\"NaN\"", body.get("Score").toString());
		assertNull(body.get("Region"));
		// Reading the written body again must reproduce every structural value, including the
		// geography and collection properties.
		EntityValue back = (EntityValue)JsonValue.parseDocument(json(body.toString()), place.getEntityType(), context(V4, "Places"));
		for (PropertyInfo property : place.getEntityType().getStructuralProperties()) {
			assertTrue(property.getName(), DataEquality.singleton.equal(place.getDataValue(property), back.getDataValue(property)));
		}
	}

	@Test
	public void readsSinglePropertyValues() {
		EntityType item = V2.getEntityType("Store.Item");
		// In the d-wrapped layout a single property sits inside d under its own name and is
		// converted to the property's type.
		DataValue v2 = JsonValue.parseDocument(json("{'d':{'Name':'Chair'}}"), item.getProperty("Name").getType(), context(V2, "Items"));
		assertEquals("Chair", v2.toString());
		DataValue address = JsonValue.parseDocument(json("{'d':{'Address':{'Street':'S','City':'C'}}}"), item.getProperty("Address").getType(), context(V2, "Items"));
		assertEquals("C", ((ComplexValue)address).getString(V2.getComplexTypes().get("Store.Addr").getProperty("City")));
		// In the annotated layout the single value is read from the value field.
		DataValue v4 = JsonValue.parseDocument(json("{'@odata.context':'x','value':'07:00:00'}"), V4.getEntityType("Geo.Place").getProperty("Opens").getType(), context(V4, "Places"));
		assertEquals("07:00:00", v4.toString());
		// getValue converts a bare JSON element directly, without any envelope.
		assertEquals("Big", JsonValue.getValue(JsonString.of("Big"), item.getProperty("Name").getType(), context(V2, "Items")).toString());
	}

	@Test
	public void readsErrorDocuments() {
		// This error layout nests message as an object with lang and value, and innererror is kept
		// as its JSON text.
		ErrorResponse v2 = JsonValue.errorResponse(json("{'error':{'code':'SY/530','message':{'lang':'en','value':'Not found'},'innererror':{'x':1}}}"), context(V2, null));
		assertEquals("SY/530", v2.getCode());
		assertEquals("Not found", v2.getMessage());
		assertEquals("en", v2.getLanguage());
		assertEquals("{\"x\":1}", v2.getInnerDetails());
		// This layout gives message as a plain string, plus a target and a details list of nested
		// errors.
		ErrorResponse v4 = JsonValue.errorResponse(json("{'error':{'code':'E1','message':'Bad','target':'ID','details':[{'code':'E2','message':'Worse'}]}}"), context(V4, null));
		assertEquals("Bad", v4.getMessage());
		assertEquals("ID", v4.getTarget());
		assertEquals("Worse", v4.getDetails().get(0).getMessage());
		// A missing code and message read as empty strings, not as null.
		ErrorResponse empty = JsonValue.errorResponse(json("{'error':{}}"), context(V4, null));
		assertEquals("", empty.getCode());
		assertEquals("", empty.getMessage());
	}

	@Test
	public void rejectsPayloadsThatDoNotMatchTheType() {
		EntityType item = V2.getEntityType("Store.Item");
		// Each payload gets one property wrong: text for a number, a non-boolean string, an
		// unparseable date, a string for a complex value, and a number where results must be an
		// array.
		String[] bad = {"{'d':{'ID':'one'}}", "{'d':{'ID':1,'Active':'maybe'}}", "{'d':{'ID':1,'Created':'yesterday'}}", "{'d':{'ID':1,'Address':'x'}}", "{'d':{'ID':1,'Parts':{'results':5}}}"};
		for (String text : bad) {
			try {
				JsonValue.parseDocument(json(text), item, context(V2, "Items"));
				fail(text);
			} catch (JsonException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot parse value") || e.getMessage().startsWith("Expected"));
			}
		}
		try {
			// Sea is not a member of Geo.Kind, so conversion fails and the message names the type.
			JsonValue.getValue(JsonString.of("Sea"), V4.getEntityType("Geo.Place").getProperty("Kind").getType(), context(V4, "Places"));
			fail();
		} catch (JsonException e) {
			assertEquals("Cannot parse value 'Sea' as type 'Geo.Kind'.", e.getMessage());
		}
		try {
			// Truncated text already fails in the JSON reader, before any typed conversion.
			JsonReader.read("{\"d\":");
			fail();
		} catch (JsonException e) {
			assertTrue(e.getMessage().length() > 0);
		}
	}

	@Test
	public void parsesAndFormatsLinks() {
		EntityType part = V2.getEntityType("Store.Part");
		// A link document yields a reference entity whose key 7 is parsed from the relative link
		// Parts(7).
		EntityValue link = JsonValue.parseLink(json("{'d':{'uri':'http://host/svc/Parts(7)'}}"), part, context(V2, "Parts"));
		assertTrue(link.isReference());
		assertEquals("Parts(7)", link.getReadLink());
		assertEquals(7, link.getInt(part.getProperty("PartID")));
		// Link URIs may be absolute or already relative; the absolute one is shortened and
		// Other(1) is kept as given.
		EntityValueList v2 = JsonValue.parseLinks(json("{'d':{'results':[{'uri':'http://host/svc/Parts(7)'},{'uri':'Other(1)'}],'__count':'9'}}"), part, context(V2, "Parts"));
		assertEquals(2, v2.length());
		assertEquals("Other(1)", v2.get(1).getReadLink());
		assertEquals(Long.valueOf(9), v2.getTotalCount());
		assertEquals(1, JsonValue.parseLinks(json("{'d':[{'uri':'Parts(1)'}]}"), part, context(V2, "Parts")).length());
		EntityType region = V4.getEntityType("Geo.Region");
		// The backticks become apostrophes, so the id is Regions('CH') and the string key CH is
		// recovered from it.
		EntityValueList v4 = JsonValue.parseLinks(json("{'value':[{'@odata.id':'Regions(`CH`)'}],'@odata.count':1}"), region, context(V4, "Regions"));
		assertEquals("CH", v4.get(0).getString(region.getProperty("Code")));
		// Formatting writes only the relative link, under uri in the d-wrapped layout and under
		// @odata.id in the annotated one.
		assertEquals("{\"uri\":\"Parts(7)\"}", JsonValue.formatLink(link, context(V2, null)).toString());
		assertEquals("{\"@odata.id\":\"Regions('CH')\"}", JsonValue.formatLink(v4.get(0), context(V4, null)).toString());
		try {
			// An id starting with $ is taken as a Content-ID reference, and $2 is rejected here
			// with this message.
			JsonValue.parseLink(json("{'@odata.id':'$2'}"), region, context(V4, "Regions"));
			fail();
		} catch (JsonException e) {
			assertEquals("Invalid Content-ID reference in link: $2.", e.getMessage());
		}
	}

	@Test
	public void writesNewRelatedEntitiesInlineAndBindsExistingOnes() {
		EntityType place = V4.getEntityType("Geo.Place");
		EntityValue entity = EntityValue.ofType(place).inSet(V4.getEntitySet("Places"));
		entity.setDataValue(place.getProperty("ID"), com.sap.xscript.data.LongValue.of(1));
		EntityValue created = EntityValue.ofType(place);
		created.setDataValue(place.getProperty("ID"), com.sap.xscript.data.LongValue.of(2));
		// Neighbours mixes a new entity, which must be written inline, with a link-only reference,
		// which must go to an @odata.bind array.
		EntityValueList neighbours = new EntityValueList().withType(place.getProperty("Neighbours").getType());
		neighbours.add(created);
		neighbours.add(JsonValue.parseLink(json("{'@odata.id':'Places(3)'}"), place, context(V4, "Places")));
		entity.setDataValue(place.getProperty("Neighbours"), neighbours);
		entity.setDataValue(place.getProperty("Region"), JsonValue.parseLink(json("{'@odata.id':'Regions(`CH`)'}"), V4.getEntityType("Geo.Region"), context(V4, "Regions")));
		JsonObject v4 = (JsonObject)JsonValue.fromEntityValue(entity, context(V4, null));
		assertEquals("[{\"@odata.type\":\"#Geo.Place\",\"ID\":2}]", v4.get("Neighbours").toString());
		assertEquals("[\"Places(3)\"]", v4.get("Neighbours@odata.bind").toString());
		assertEquals("\"Regions('CH')\"", v4.get("Region@odata.bind").toString());
		EntityType item = V2.getEntityType("Store.Item");
		EntityValue parent = EntityValue.ofType(item);
		// In the d-wrapped layout a referenced entity is written inline as a stub holding only
		// __metadata.uri, with no bind annotation.
		EntityValueList parts = new EntityValueList().withType(item.getProperty("Parts").getType());
		parts.add(JsonValue.parseLink(json("{'d':{'uri':'http://host/svc/Parts(7)'}}"), V2.getEntityType("Store.Part"), context(V2, "Parts")));
		parent.setDataValue(item.getProperty("Parts"), parts);
		JsonObject v2 = (JsonObject)JsonValue.fromEntityValue(parent, context(V2, null));
		assertEquals("[{\"__metadata\":{\"uri\":\"Parts(7)\"}}]", v2.get("Parts").toString());
		// rememberOld is called and the system flags are cleared before Name changes. Under bind
		// option 2 the writer then emits only the __metadata type and Name, and drops Parts.
		parent.rememberOld();
		parent.setSystemFlags(0);
		DataContext patch = context(V2, null);
		patch.setBindOptions(2);
		parent.setDataValue(item.getProperty("Name"), com.sap.xscript.data.StringValue.of("New"));
		JsonObject changed = (JsonObject)JsonValue.fromEntityValue(parent, patch);
		assertEquals("{\"__metadata\":{\"type\":\"Store.Item\"},\"Name\":\"New\"}", changed.toString());
	}

	@Test
	public void writesAndReadsEveryGeoJsonShape() {
		String[] shapes = {"Point(1 2)", "LineString(1 2,3 4)", "Polygon((0 0,4 0,4 4,0 0))", "MultiPoint((1 2),(3 4))",
			"MultiLineString((1 2,3 4),(5 6,7 8))", "MultiPolygon(((0 0,1 0,1 1,0 0)),((2 2,3 2,3 3,2 2)))", "Collection(Point(1 2),LineString(1 2,3 4))"};
		DataContext context = context(V4, null);
		for (String wkt : shapes) {
			// Each shape is stored as a dynamic property, so its GeoJSON comes from the value's
			// own kind rather than a declared type. It is then read back as generic geometry; SRID
			// 0 lets the crs-less result compare equal.
			DataValue value = com.sap.xscript.data.GeometryValue.parseAnyWKT("SRID=0;" + wkt, true);
			EntityValue entity = EntityValue.ofType(V4.getEntityType("Geo.Place"));
			entity.getDynamicProperties().set("Shape", value);
			JsonElement written = ((JsonObject)JsonValue.fromEntityValue(entity, context)).get("Shape");
			DataValue back = JsonValue.getValue(written, com.sap.xscript.data.BasicType.GEOMETRY_VALUE, context);
			assertTrue(wkt + " " + written, DataEquality.singleton.equal(value, back));
		}
		// A geography point with the default code 4326 is written with a named crs object.
		assertEquals("{\"type\":\"Point\",\"coordinates\":[1,2],\"crs\":{\"type\":\"name\",\"properties\":{\"name\":\"EPSG:4326\"}}}",
			((JsonObject)JsonValue.fromEntityValue(placeWithSpot(), context)).get("Spot").toString());
		try {
			// Spot is read as a point, so a LineString given for it is rejected.
			JsonValue.getValue(json("{'type':'LineString','coordinates':[[1,2],[3,4]]}"), V4.getEntityType("Geo.Place").getProperty("Spot").getType(), context);
			fail();
		} catch (JsonException e) {
			assertTrue(e.getMessage().startsWith("Cannot parse value"));
		}
	}

	private static EntityValue placeWithSpot() {
		EntityType type = V4.getEntityType("Geo.Place");
		EntityValue entity = EntityValue.ofType(type);
		// The false flag means the text has no SRID prefix, so the geography default of 4326
		// applies.
		entity.setDataValue(type.getProperty("Spot"), com.sap.xscript.data.GeographyValue.parseAnyWKT("Point(1 2)", false));
		return entity;
	}

	@Test
	public void readsV2DateFormsAndIsoText() {
		EntityType item = V2.getEntityType("Store.Item");
		DataContext context = context(V2, "Items");
		// Milliseconds may be negative: -1000 is one second before the epoch.
		assertEquals("1969-12-31T23:59:59", JsonValue.getValue(JsonString.of("/Date(-1000)/"), item.getProperty("Created").getType(), context).toString());
		// Plain ISO text is accepted as well as the /Date form.
		assertEquals("2023-11-14T22:13:20", JsonValue.getValue(JsonString.of("2023-11-14T22:13:20"), item.getProperty("Created").getType(), context).toString());
		// The millisecond part is taken as local time, and the -0120 suffix puts that 120 minutes
		// behind UTC. So local midnight at the epoch becomes 02:00Z.
		assertEquals("1970-01-01T02:00:00Z", JsonValue.getValue(JsonString.of("/Date(0-0120)/"), item.getProperty("Changed").getType(), context).toString());
		assertEquals("2024-01-01T00:00:00Z", JsonValue.getValue(JsonString.of("2024-01-01T01:00:00+01:00"), item.getProperty("Changed").getType(), context).toString());
		// A JSON number is accepted for a long even though the writer sends longs as strings.
		assertEquals("9000000000", JsonValue.getValue(JsonNumber.of("9000000000"), item.getProperty("Big").getType(), context).toString());
		// The text Infinity reads as a double that prints as INF.
		assertEquals("INF", JsonValue.getValue(JsonString.of("Infinity"), item.getProperty("Score").getType(), context).toString());
	}

	@Test
	public void readsV2MediaEntityAndDeferredNavigation() {
		// content_type becomes the media type, and media_etag becomes the tag of the media stream,
		// whose read link is Photos(2)/$value.
		EntityValue photo = (EntityValue)JsonValue.parseDocument(json("{'d':{'__metadata':{'uri':'http://host/svc/Photos(2)','type':'Store.Photo','media_src':'http://host/svc/Photos(2)/$value',"
				+ "'content_type':'image/png','edit_media':'Photos(2)/$value','media_etag':'m1'},'PhotoID':2}}"), V2.getEntityType("Store.Photo"), context(V2, "Photos"));
		assertEquals("image/png", photo.getMediaType());
		assertEquals("Photos(2)/$value", photo.getMediaStream().getReadLink());
		assertEquals("m1", photo.getMediaStream().getEntityTag());
		EntityType part = V2.getEntityType("Store.Part");
		// A __deferred navigation is not expanded; it is read as a reference entity whose key 1
		// comes from the uri Items(1).
		EntityValue partEntity = (EntityValue)JsonValue.parseDocument(json("{'d':{'PartID':7,'Item':{'__deferred':{'uri':'http://host/svc/Items(1)'}}}}"), part, context(V2, "Parts"));
		EntityValue item = (EntityValue)partEntity.getDataValue(part.getProperty("Item"));
		assertTrue(item.isReference());
		assertEquals(1, item.getInt(item.getEntityType().getProperty("ID")));
		assertEquals("Items(1)", item.getReadLink());
	}
}
