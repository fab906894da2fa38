/*
 * Checks how entity and complex values hold typed property values: typed getters and setters, null
 * versus unset, rejection of wrong types and of properties from other entity types, defaults from
 * the metadata, dynamic properties, deep clones, keys and the snapshot of old values. A fresh
 * CsdlDocument is parsed before every test, so changes made to values never carry over between
 * tests.
 */
package com.sap.xscript.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.xscript.core.CastException;
import com.sap.xscript.core.UsageException;
import com.sap.xscript.csdl.CsdlDocument;
import com.sap.xscript.csdl.CsdlParser;

import java.math.BigDecimal;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;

public class StructureBaseTest {
	private CsdlDocument doc;
	private EntityType product;

	@Before
	public void parseMetadata() {
		String xml = new Scanner(getClass().getResourceAsStream("/com/sap/xscript/csdl/v4.xml"), "UTF-8").useDelimiter("\\A").next();
		doc = new CsdlParser().parse(xml.replace("<Property Name=\"Level\" Type=\"Voc.Level\"/>", ""), "");
		product = doc.getEntityType("Shop.Product");
	}

	/**
	 * Looks properties up on Shop.Product only; the tests also use them on Shop.Special values,
	 * which accept them.
	 */
	private PropertyInfo p(String name) {
		return product.getProperty(name);
	}

	@Test
	public void readsAndWritesTypedProperties() {
		EntityValue e = EntityValue.ofType(product).inSet(doc.getEntitySet("Products"));
		e.setInt(p("ID"), 7);
		e.setString(p("Name"), "Chair");
		e.setDecimal(p("Price"), new BigDecimal("12.50"));
		e.setLong(p("Stock"), 5000000000L);
		// Setting a nullable property to null still records a value, so hasDataValue and isNull
		// are both true, unlike an unset property.
		e.setNullableString(p("Note"), null);
		e.setEnum(p("Color"), doc.getEnumTypes().get("Shop.Color").getMember("Green"));
		e.setLocalDate(p("Released"), LocalDate.parse("2024-02-29"));
		// The offset time is read back in UTC: 01:30 at +02:00 on 1 March 2024 is 23:30Z on 29
		// February.
		e.setGlobalDateTime(p("Changed"), GlobalDateTime.parse("2024-03-01T01:30:00+02:00"));
		e.setNullableString(p("Code"), "X-1");
		assertEquals(7, e.getInt(p("ID")));
		assertEquals("Chair", e.getString(p("Name")));
		assertEquals(new BigDecimal("12.50"), e.getDecimal(p("Price")));
		assertEquals(Long.valueOf(5000000000L), e.getNullableLong(p("Stock")));
		assertNull(e.getNullableString(p("Note")));
		assertTrue(e.hasDataValue(p("Note")) && e.isNull(p("Note")));
		assertEquals("Green", e.getEnum(p("Color")).getName());
		assertEquals(29, e.getLocalDate(p("Released")).getDay());
		assertEquals("2024-02-29T23:30:00Z", e.getGlobalDateTime(p("Changed")).toString());
		assertEquals("X-1", e.getString(p("Code")));
		assertSame(doc.getEntitySet("Products"), e.getEntitySet());
		ComplexValue address = ComplexValue.ofType(doc.getComplexTypes().get("Shop.GeoAddress"));
		address.setString(address.getComplexType().getProperty("Street"), "Main St");
		e.setComplex(p("Address"), address);
		assertEquals("Main St", e.getComplex(p("Address")).getString(address.getComplexType().getProperty("Street")));
		// A GeoAddress value counts as having data type Shop.Address, but a plain Shop.Address
		// value does not count as GeoAddress.
		assertTrue(address.hasDataType(doc.getComplexTypes().get("Shop.Address")));
		assertFalse(ComplexValue.ofType(doc.getComplexTypes().get("Shop.Address")).hasDataType(address.getComplexType()));
	}

	@Test
	public void unsetWrongTypeAndForeignPropertiesAreRejected() {
		EntityValue e = EntityValue.ofType(product);
		// For an unset property both getDataValue and getOptionalValue return null instead of
		// throwing.
		assertFalse(e.hasDataValue(p("ID")));
		assertNull(e.getDataValue(p("ID")));
		assertNull(e.getOptionalValue(p("ID")));
		// The required typed getter throws on an unset value, naming the property, its type and
		// the entity type.
		expect(CastException.class, "Cannot get required value for property 'ID' of type 'int' in entity type 'Shop.Product', because the value is null.", new Runnable() {
			public void run() {
				EntityValue.ofType(product).getInt(p("ID"));
			}
		});
		expect(CastException.class, "Cannot set property 'ID' of type 'int' in entity type 'Shop.Product' to value of type 'string'.", new Runnable() {
			public void run() {
				EntityValue.ofType(product).setString(p("ID"), "7");
			}
		});
		e.setInt(p("ID"), 3);
		try {
			// getLong on an int value throws CastException rather than widening.
			e.getLong(p("ID"));
			fail();
		} catch (CastException ok) {
			assertTrue(ok.getMessage().contains("com.sap.xscript.data.LongValue"));
		}
		final PropertyInfo categoryId = doc.getEntityType("Shop.Category").getProperty("ID");
		expect(UsageException.class, "Invalid property reference: the application attempted to access property 'Shop.Category/ID' in a value of entity type 'Shop.Product'.", new Runnable() {
			public void run() {
				EntityValue.ofType(product).getInt(categoryId);
			}
		});
		final EntityType special = doc.getEntityType("Shop.Special");
		final PropertyInfo discount = special.getProperty("Discount");
		// A property declared on Shop.Special is rejected on a Shop.Product value, just as one
		// from the unrelated Shop.Category is.
		expect(UsageException.class, "Invalid property reference: the application attempted to access property 'Shop.Special/Discount' in a value of entity type 'Shop.Product'.", new Runnable() {
			public void run() {
				EntityValue.ofType(product).getNullableDouble(discount);
			}
		});
		e.unsetDataValue(p("ID"));
		assertFalse(e.hasDataValue(p("ID")));
	}

	@Test
	public void defaultValuesFollowTheMetadata() {
		EntityValue e = EntityValue.ofType(doc.getEntityType("Shop.Special"));
		PropertyInfo manual = p("Manual");
		// A stream link is returned for Manual before any value has been set.
		assertTrue(e.getStreamLink(manual) instanceof StreamLink);
		// Fills declared defaults such as 9.99, Red and 2000-01-01, zero or empty values for the
		// other non-nullable properties, while Note and Discount read as null and the Category
		// navigation stays unset.
		e.setDefaultValues();
		assertEquals(0, e.getInt(p("ID")));
		assertEquals("", e.getString(p("Name")));
		assertEquals(new BigDecimal("9.99"), e.getDecimal(p("Price")));
		assertNull(e.getNullableString(p("Note")));
		assertEquals("Red", e.getEnum(p("Color")).getName());
		assertEquals("2000-01-01", e.getLocalDate(p("Released")).toString());
		assertEquals("00000000-0000-0000-0000-000000000000", e.getGuid(p("Id2")).toString());
		assertEquals(0, e.getBasicList(p("Tags")).length());
		assertEquals("", e.getComplex(p("Address")).getString(doc.getComplexTypes().get("Shop.Address").getProperty("Street")));
		// Spot gets a GeographyPoint whose SRS code is 4326.
		assertEquals(4326, ((GeographyPoint)e.getDataValue(p("Spot"))).getSrsCode());
		assertFalse(e.hasDataValue(p("Category")));
		assertNull(e.getNullableDouble(doc.getEntityType("Shop.Special").getProperty("Discount")));
	}

	@Test
	public void dynamicPropertiesAndClones() {
		EntityValue e = EntityValue.ofType(doc.getEntityType("Shop.Special"));
		e.setDynamic("Extra", StringValue.of("x"));
		e.setInt(p("ID"), 9);
		ComplexValue address = ComplexValue.ofType(doc.getComplexTypes().get("Shop.Address"));
		address.setString(address.getComplexType().getProperty("Street"), "A");
		e.setComplex(p("Address"), address);
		// cloneMutable copies nested complex values and dynamic properties, so changing Street and
		// Extra on the copy leaves the original with A and x.
		EntityValue copy = (EntityValue)DataValue.cloneMutable(e);
		copy.getComplex(p("Address")).setString(address.getComplexType().getProperty("Street"), "B");
		copy.setDynamic("Extra", StringValue.of("y"));
		assertEquals("A", e.getComplex(p("Address")).getString(address.getComplexType().getProperty("Street")));
		assertEquals("x", e.getDynamic("Extra").toString());
		assertEquals(9, copy.getInt(p("ID")));
		assertEquals("y", copy.getDynamicProperties().get("Extra").toString());
	}

	@Test
	public void keysAndRememberedValues() {
		EntityValue e = EntityValue.ofType(doc.getEntityType("Shop.Special"));
		assertFalse(e.hasKey());
		try {
			// Without a key value, getEntityKey throws UndefinedException naming the missing key
			// property.
			e.getEntityKey();
			fail();
		} catch (com.sap.xscript.core.UndefinedException ok) {
			assertEquals("Key property 'ID' of entity type 'Shop.Special' has no value.", ok.getMessage());
		}
		EntityValue keyed = EntityValue.ofType(product).withKey(new EntityKey().withProperty(p("ID"), IntValue.of(4)));
		assertTrue(keyed.hasKey());
		assertEquals(4, IntValue.unwrap(keyed.getEntityKey().getMap().get("ID")));
		// withKey copies the key values into the entity, so ID reads as 4 in the snapshot below.
		e.withKey(keyed.getEntityKey());
		e.setString(p("Name"), "old");
		// rememberOld takes a snapshot that keeps Name as old after the later change.
		e.rememberOld();
		e.setString(p("Name"), "new");
		assertEquals("old", e.getOldEntity().getString(p("Name")));
		assertEquals(4, e.getOldEntity().getInt(p("ID")));
	}

	/**
	 * Runs action and requires an exception of exactly the given class, so a subclass fails
	 * assertSame; a null message skips the message check.
	 */
	private static void expect(Class<? extends RuntimeException> type, String message, Runnable action) {
		try {
			action.run();
			// fail throws an AssertionError, an Error rather than a RuntimeException, so it
			// escapes the catch and fails the test.
			fail();
		} catch (RuntimeException e) {
			assertSame(type, e.getClass());
			if (message != null) {
				assertEquals(message, e.getMessage());
			}
		}
	}
}
