/*
 * Checks the text forms of date, time, offset date-time, duration, GUID and spatial values. Each
 * case parses a literal string with a static parse method and compares the printed result.
 * Malformed input must either make parse return null or, for the WKT and cast helpers, throw a
 * CastException.
 */
package com.sap.xscript.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.xscript.core.CastException;

import org.junit.Test;

public class ValueFormatTest {
	@Test
	public void datesTimesAndDurationsParseAndFormat() {
		assertEquals("2024-02-29", LocalDate.parse("2024-02-29").toString());
		assertNull(LocalDate.parse("2023-02-29"));
		assertNull(LocalDate.parse("2024-13-01"));
		assertEquals("23:59:59.5", LocalTime.parse("23:59:59.500").toString());
		assertEquals("07:05:00", LocalTime.parse("07:05").toString());
		assertNull(LocalTime.parse("24:00:00"));
		assertEquals("2000-01-01T10:20:30.000000001", LocalDateTime.parse("2000-01-01T10:20:30.000000001").toString());
		// The -01:45 offset is added to reach UTC, so 00:30 plus 1:45 gives 02:15Z on the same
		// day.
		GlobalDateTime g = GlobalDateTime.parse("2024-01-01T00:30:00-01:45");
		assertEquals("2024-01-01T02:15:00Z", g.toString());
		// A positive offset moves the instant back, here across midnight into the previous day and
		// year.
		assertEquals("2023-12-31T23:00:00Z", GlobalDateTime.parse("2024-01-01T00:00:00+01:00").toString());
		assertEquals(1, GlobalDateTime.parse("2024-01-01T00:00Z").getDayOfWeek());
		assertEquals(366, GlobalDateTime.parse("2024-12-31T00:00:00Z").getDayOfYear());
		assertNull(GlobalDateTime.parse("2024-01-01T00:00:00"));
		DayTimeDuration d = DayTimeDuration.parse("-P1DT2H0M3.25S");
		assertEquals(-1, d.getSign());
		// Zero components such as 0M are dropped when printing, so the output is shorter than the
		// input text.
		assertEquals("-P1DT2H3.25S", d.toString());
		assertEquals("PT0S", DayTimeDuration.parse("PT0S").toString());
		assertNull(DayTimeDuration.parse("P1Y"));
		assertNull(DayTimeDuration.parse("PT"));
		assertEquals("P2Y3M", YearMonthDuration.parse("P2Y3M").toString());
		// The year part is printed even when it is zero, so -P5M comes back as -P0Y5M.
		assertEquals("-P0Y5M", YearMonthDuration.parse("-P5M").toString());
		// Hex digits are printed in lower case whatever case the input used.
		assertEquals("00000000-0000-0000-0000-00000000000a", GuidValue.parse("00000000-0000-0000-0000-00000000000A").toString());
		assertNull(GuidValue.parse("0000-0000"));
		try {
			// Casting a date to a time must fail, and the message ends with the target class name.
			LocalTime.castRequired(LocalDate.parse("2000-01-01"));
			fail();
		} catch (CastException e) {
			assertTrue(e.getMessage().endsWith("'com.sap.xscript.data.LocalTime'."));
		}
	}

	@Test
	public void wellKnownTextRoundTrips() {
		String[] shapes = {"SRID=4326;Point(1.5 -2)", "SRID=0;LineString(1 2,3 4)", "SRID=4326;Polygon((0 0,4 0,4 4,0 0),(1 1,2 1,1 1))",
			"SRID=4326;MultiPoint((1 2),(3 4))", "SRID=4326;MultiLineString((1 2,3 4),(5 6,7 8))", "SRID=4326;MultiPolygon(((0 0,1 0,0 0)),((5 5,6 5,5 5)))",
			"SRID=4326;Collection(Point(1 2),LineString(1 2,3 4))", "SRID=4326;MultiPoint()"};
		for (String s : shapes) {
			// Each sample is already canonical, so parsing with the flag true and formatting with
			// the same flag must reproduce it exactly, including an empty MultiPoint.
			assertEquals(s, GeographyValue.parseAnyWKT(s, true).formatWKT(true));
		}
		// Upper-case collection keywords and extra spaces are accepted, and GEOMETRYCOLLECTION
		// prints as Collection. Geometry without an SRID prefix gets code 0, while geography text
		// without one gets 4326.
		GeometryValue p = GeometryValue.parseAnyWKT("GEOMETRYCOLLECTION ( POINT (10 20) )", true);
		assertTrue(p instanceof GeometryCollection);
		assertEquals("Collection(Point(10 20))", p.formatWKT(false));
		assertEquals(0, p.getSrsCode());
		assertEquals(4326, GeographyValue.parseAnyWKT("point(1 2)", true).getSrsCode());
		// Each bad input fails in a different way: a missing coordinate, an unknown shape name, an
		// unclosed parenthesis, a non-numeric SRID and trailing text.
		String[] bad = {"Point(1)", "Circle(1 2)", "Point(1 2", "SRID=x;Point(1 2)", "SRID=1;Point(1 2)x"};
		for (String s : bad) {
			try {
				GeographyValue.parseAnyWKT(s, true);
				fail(s);
			} catch (CastException e) {
				assertTrue(e.getMessage().startsWith("Invalid well-known text"));
			}
		}
		try {
			// With the flag false, text that carries an SRID prefix is rejected as invalid.
			GeographyValue.parseAnyWKT("SRID=1;Point(1 2)", false);
			fail();
		} catch (CastException e) {
			assertTrue(e.getMessage().startsWith("Invalid well-known text"));
		}
	}
}
