package com.sap.xscript.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class JsonElementStreamTest {
	private static final String DOC = "{\"d\":{\"results\":[{\"ID\":1,\"Name\":\"A \\\"q\\\" \\u00e9\\n\",\"Price\":-12.50,"
		+ "\"Big\":123456789012345678901234567890,\"Exp\":1.5E-3,\"Ok\":true,\"Note\":null}],\"__count\":\"1\"}}";

	@Test
	public void readsTreeAndWritesItBack() {
		JsonObject doc = JsonElementStream.fromString(DOC).readObject();
		JsonObject d = doc.getObject("d");
		assertEquals("1", d.getString("__count"));
		JsonArray results = d.getArray("results");
		assertEquals(1, results.getUntypedList().length());
		JsonObject row = (JsonObject)results.getUntypedList().get(0);
		assertEquals("A \"q\" \u00e9\n", row.getString("Name"));
		assertEquals("1", ((JsonNumber)row.get("ID")).getValue());
		assertEquals("-12.50", row.get("Price").toString());
		assertEquals("123456789012345678901234567890", row.get("Big").toString());
		assertEquals("1.5E-3", row.get("Exp").toString());
		assertTrue(((JsonBoolean)row.get("Ok")).getValue());
		assertNull(row.getRequiredField("Note"));
		assertEquals(java.util.Arrays.asList("ID", "Name", "Price", "Big", "Exp", "Ok", "Note"), row.keys().toGeneric());
		assertEquals("{\"d\":{\"results\":[{\"ID\":1,\"Name\":\"A \\\"q\\\" \u00e9\\n\",\"Price\":-12.50,"
			+ "\"Big\":123456789012345678901234567890,\"Exp\":1.5E-3,\"Ok\":true,\"Note\":null}],\"__count\":\"1\"}}", doc.toString());
	}

	@Test
	public void streamsArraysAndObjects() {
		JsonElementStream in = JsonElementStream.fromString("[{\"a\":\"x\",\"n\":7},[false],{}]");
		JsonArray outer = in.beginArray();
		assertTrue(outer != null);
		JsonObject first = in.beginObject();
		assertEquals("a", in.expectString().getValue());
		in.expectColon();
		assertEquals("x", in.readString());
		in.expectComma();
		assertEquals("n", in.expectString().getValue());
		in.expectColon();
		assertEquals("7", in.expectNumber().getValue());
		assertTrue(in.isEndObject());
		in.endObject();
		assertTrue(in.lookingAt(6));
		in.beginArray();
		assertFalse(in.expectBoolean().getValue());
		assertNull(in.beginArray());
		in.endArray();
		assertTrue(first != null && in.readObject().size() == 0);
		assertTrue(in.isEndArray());
		in.endArray();
	}

	@Test
	public void optimizedReadingKeepsPlainFieldsInOrder() {
		JsonObject o = JsonElementStream.fromString("{\"b\":1,\"@odata.etag\":\"e\",\"a\":2,\"b\":3}", true).readObject();
		assertEquals(1, o.size());
		assertEquals("e", o.getString("@odata.etag"));
		assertEquals(3, o.getProperties().length());
		assertEquals("a", o.getProperties().get(1).getKey());
		assertSame(JsonObject_EntryList.empty, JsonElementStream.fromString("{\"@x\":1}", true).readObject().getProperties());
		assertEquals("{\"@odata.etag\":\"e\",\"b\":1,\"a\":2,\"b\":3}", o.toString());
	}

	@Test
	public void escapesAreReadAndWritten() {
		JsonElement s = JsonElement.parse("\"\\\"\\\\\\/\\b\\f\\n\\r\\t\\u0041\\u20AC\"");
		assertEquals("\"\\/\b\f\n\r\tA\u20ac", ((JsonString)s).getValue());
		JsonObject o = new JsonObject();
		o.setString("k", "\"\\/\b\f\n\r\t\u0001");
		assertEquals("{\"k\":\"\\\"\\\\/\\b\\f\\n\\r\\t\\u0001\"}", o.toString());
		assertEquals("\"\\/\b\f\n\r\t\u0001", JsonElementStream.fromString(o.toString()).readObject().getString("k"));
	}

	@Test
	public void numbersFollowTheJsonGrammar() {
		String[] good = {"0", "-0", "10", "-1.25", "1e5", "2E+10", "3.0e-7", "99999999999999999999999"};
		for (String n : good) {
			assertEquals(n, ((JsonNumber)JsonElement.parse(n)).getValue());
		}
		String[] bad = {"01", "1.", ".5", "-", "1e", "+1", "1.2.3", "0x10"};
		for (String n : bad) {
			expectError(n, null);
		}
		expectError("01", "Cannot parse value '01' as type 'number'.");
	}

	@Test
	public void malformedTextRaisesJsonException() {
		expectError("{\"a\":1", "Expected ',', found end of input.");
		expectError("[1 2]", "Expected ',', found '2'.");
		expectError("{\"a\" 1}", "Expected ':', found '1'.");
		expectError("{1:2}", "Expected 'string', found '1'.");
		expectError("[,1]", "Expected 'element', found ','.");
		expectError("\"abc", "Unterminated string.");
		expectError("\"a\\x\"", "Invalid escape '\\x' in string.");
		expectError("\"\\u12G4\"", "Invalid \\u escape in string.");
		expectError("\"a\nb\"", "Control character in string.");
		expectError("[tru]", "Unexpected token 'tru'.");
		expectError("[1]#", "Unexpected character '#'.");
		expectError("{} {}", "Expected 'end of input', found '{'.");
	}

	@Test
	public void gettersCheckPresenceAndType() {
		JsonObject o = (JsonObject)JsonElement.parse("{\"s\":\"x\",\"n\":null,\"a\":[1]}");
		try {
			o.getString("missing");
			fail();
		} catch (JsonException e) {
			assertEquals("Missing required field \"missing\" of type string.", e.getMessage());
		}
		try {
			o.getObject("s");
			fail();
		} catch (JsonException e) {
			assertTrue(e.getCause() instanceof com.sap.xscript.core.CastException);
		}
		try {
			o.getRequiredField("nothing");
			fail();
		} catch (JsonException e) {
			assertEquals("Missing required field \"nothing\".", e.getMessage());
		}
		assertNull(o.getNullableArray("n"));
		assertEquals(1, o.getNullableArray("a").getUntypedList().length());
		assertTrue(o.delete("s"));
		assertFalse(o.has("s"));
		try {
			JsonElementStream.fromString("[1]").readString();
			fail();
		} catch (JsonException e) {
			assertTrue(e.getCause() instanceof com.sap.xscript.core.CastException);
		}
		try {
			JsonElementStream.fromString("]").endArray();
			fail();
		} catch (JsonException e) {
			assertEquals("Top: stack is empty.", e.getMessage());
		}
	}

	private static void expectError(String text, String message) {
		try {
			JsonElement.parse(text);
			fail(text);
		} catch (JsonException e) {
			if (message != null) {
				assertEquals(message, e.getMessage());
			}
		}
	}
}
