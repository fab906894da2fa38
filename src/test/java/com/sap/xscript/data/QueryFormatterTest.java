/*
 * Checks how QueryFormatter turns values and DataQuery objects into URL text, and how the output
 * changes with the context's version code: 200 and 300 use the older literal and parameter forms,
 * 400 the newer ones. The tests reuse the metadata helpers of QueryParserTest and in places parse
 * the formatted text back to check the round trip.
 */
package com.sap.xscript.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.xscript.core.UndefinedException;
import com.sap.xscript.core.UsageException;

import org.junit.Test;

public class QueryFormatterTest {
	/**
	 * Builds a context with no metadata, so only the version code steers the literal form; a null
	 * value formats as the word null.
	 */
	static String literal(DataValue value, int version) {
		DataContext context = new DataContext();
		context.setVersionCode(version);
		return QueryFormatter.formatDataValue(value, context);
	}

	@Test
	public void literalsFollowTheVersion() {
		DataValue[] values = {LongValue.of(5), DecimalValue.of(new java.math.BigDecimal("1.5")), FloatValue.of(2.5f), DoubleValue.of(Double.NaN),
			BinaryValue.of(new byte[] {1, 2}), GuidValue.parse("01234567-89ab-cdef-0123-456789abcdef"), LocalDate.parse("2020-01-02"),
			GlobalDateTime.parse("2020-01-02T03:04:05Z"), LocalTime.parse("10:20:30"), DayTimeDuration.parse("PT1H"), StringValue.of("a b'c")};
		// Each entry matches the value at the same index; for example 5 gets an L suffix under 200
		// and none under 400, and "a b'c" becomes 'a%20b''c' under both, with the space
		// percent-encoded and the quote doubled.
		String[] v2 = {"5L", "1.5M", "2.5F", "NaN", "X'0102'", "guid'01234567-89ab-cdef-0123-456789abcdef'", "date'2020-01-02'",
			"datetimeoffset'2020-01-02T03:04:05Z'", "time'PT10H20M30S'", "time'PT1H'", "'a%20b''c'"};
		// Under 400, GUIDs, dates and times lose their type prefix, bytes use the binary'...' form
		// instead of X'...', and durations keep a duration prefix.
		String[] v4 = {"5", "1.5", "2.5", "NaN", "binary'AQI='", "01234567-89ab-cdef-0123-456789abcdef", "2020-01-02",
			"2020-01-02T03:04:05Z", "10:20:30", "duration'PT1H'", "'a%20b''c'"};
		for (int i = 0; i < values.length; i++) {
			assertEquals(v2[i], literal(values[i], 200));
			assertEquals(v4[i], literal(values[i], 400));
		}
		assertEquals("null", literal(null, 400));
	}

	@Test
	public void structuredLiteralsAreJsonInTheUrl() {
		DataContext context = QueryParserTest.v4();
		ComplexValue address = ComplexValue.ofType(context.getComplexType("Q.Address"));
		address.setDataValue(address.getComplexType().getProperty("City"), StringValue.of("Rome"));
		// A complex value is written as a JSON object, percent-encoded into the URL.
		assertEquals("%7B%22City%22%3A%22Rome%22%7D", QueryFormatter.formatDataValue(address, context));
		// Parsing that same JSON back is expected to fail, because the parser has no data type to
		// read it with.
		try {
			QueryParserTest.parse(context, "Customers?$filter=Address eq %7B%22City%22%3A%22Rome%22%7D");
			fail();
		} catch (DataQueryException e) {
			assertEquals("Not Implemented: Cannot parse JSON in URL without data type!", e.getMessage());
		}
	}

	@Test
	public void textKeysWithAvoidedCharactersBecomeAliases() {
		DataContext context = QueryParserTest.v2();
		EntitySet partners = context.getEntitySet("BusinessPartnerSet");
		PropertyInfo id = partners.getEntityType().getProperty("BusinessPartnerID");
		// The key "a/b" contains a slash, which the formatter writes as %2F inside the quoted key.
		DataQuery query = new DataQuery().from(partners).withKey(new EntityKey().withProperty(id, StringValue.of("a/b"))).top(1);
		assertEquals("BusinessPartnerSet('a%2Fb')?$top=1", QueryFormatter.format(query, context));
		// With bind options set to 0x80, the same query moves the key into a parameter alias @p1
		// appended after the other options.
		context.setBindOptions(0x80);
		assertEquals("BusinessPartnerSet(@p1)?$top=1&@p1='a%2Fb'", QueryFormatter.format(query, context));
		assertEquals(0x80, context.getBindOptions());
		// Parsing the aliased form in a fresh context puts the alias value back into the key, so
		// reformatting yields the inline form again.
		assertEquals("BusinessPartnerSet('a%2Fb')?$top=1", QueryParserTest.reformat(QueryParserTest.v2(), "BusinessPartnerSet(@p1)?$top=1&@p1='a%2Fb'"));
	}

	@Test
	public void callsAndExpansionsFollowTheVersion() {
		DataContext context = QueryParserTest.v4();
		DataMethod top = context.getDataMethod("TopCustomers");
		ParameterList parameters = new ParameterList();
		// Parameters are added in declared order and valued by name, so the formatted call lists
		// them in that order, Count then City.
		for (Parameter declared : top.getParameters()) {
			Parameter parameter = new Parameter();
			parameter.setName(declared.getName());
			parameter.setValue(declared.getName().equals("Count") ? IntValue.of(2) : StringValue.of("Rome"));
			parameters.add(parameter);
		}
		// Neither expected string contains $filter, so a filter made of literal true is left out
		// of the output.
		DataQuery query = new DataQuery().invoke(top, parameters).top(1).filter(QueryFilter.from(BooleanValue.of(true)));
		assertEquals("TopCustomers(Count=2,City='Rome')?$top=1", QueryFormatter.format(query, context));
		// Version 300 moves function parameters out of the parentheses into the query string,
		// ahead of $top; the query object is reused, so only the context's version changes the
		// text.
		context.setVersionCode(300);
		assertEquals("TopCustomers?Count=2&City='Rome'&$top=1", QueryFormatter.format(query, context));
		EntityType customer = context.getEntityType("Q.Customer");
		EntityType order = context.getEntityType("Q.Order");
		DataQuery expand = new DataQuery().from(context.getEntitySet("Customers"))
				.expandWithQuery(customer.getProperty("Orders"), new DataQuery().expand(order.getProperty("Customer")).select(order.getProperty("Amount")));
		// Under 300 the nested expand is flattened into the path Orders/Customer and the nested
		// $select is dropped; under 400 it nests in parentheses with ';' between options, $select
		// before $expand.
		assertEquals("Customers?$expand=Orders,Orders/Customer", QueryFormatter.format(expand, context));
		context.setVersionCode(400);
		assertEquals("Customers?$expand=Orders($select=Amount;$expand=Customer)", QueryFormatter.format(expand, context));
	}

	@Test
	public void queryChecksAndLoads() {
		DataContext context = QueryParserTest.v4();
		EntitySet customers = context.getEntitySet("Customers");
		EntityType customer = customers.getEntityType();
		// check() rejects a query with neither entity set nor method call; a URL alone would
		// satisfy it, which is why the next case sets one and fails on the key instead.
		try {
			new DataQuery().check();
			fail();
		} catch (DataQueryException e) {
			assertEquals("The query specifies neither entitySet nor methodCall. One of them must be non-null (or the url must be non-null).", e.getMessage());
		}
		try {
			new DataQuery().withKey(new EntityKey()).withURL("x").check();
			fail();
		} catch (DataQueryException e) {
			assertEquals("The query specifies an entityKey without specifying an entitySet.", e.getMessage());
		}
		try {
			// Asking a selectAll query for its selected properties needs an entity set to list
			// them, so it throws UndefinedException.
			new DataQuery().selectAll().selectedProperties();
			fail();
		} catch (UndefinedException e) {
			assertEquals("This query requires an entity set, but none has been provided.", e.getMessage());
		}
		try {
			new DataQuery().bind(IntValue.of(1));
			fail();
		} catch (UsageException e) {
			assertEquals("Binding of non-entity values is not currently supported.", e.getMessage());
		}
		EntityValue entity = EntityValue.ofType(customer).inSet(customers);
		entity.setReadLink("Customers(9)");
		// The URL is the entity's read link plus the property name, so Customers(9)/Address comes
		// from the read link set above, before any ID is set.
		DataQuery load = new DataQuery().load(entity, customer.getProperty("Address"));
		assertEquals("Customers(9)/Address", load.getUrl());
		entity.setDataValue(customer.getProperty("ID"), IntValue.of(9));
		// Once the key ID is 9 as well, toString() yields the same URL.
		assertEquals("Customers(9)/Address", new DataQuery().load(entity, customer.getProperty("Address")).toString());
		DataQuery query = QueryParserTest.parse(context, "Customers?$select=Name&$filter=Address/City eq 'Rome' and Age gt 3&$orderby=Rating");
		assertTrue(query.filtersProperty(customer.getProperty("Age")));
		assertTrue(query.filteredProperties().has("Address/City"));
		// A filter on Address/City also counts as filtering Address itself, while Name, which only
		// appears in $select, is not filtered.
		assertTrue(query.filtersProperty(customer.getProperty("Address")));
		assertFalse(query.filtersProperty(customer.getProperty("Name")));
		assertTrue(query.sortedByProperties().has("Rating"));
		query.selectKey();
		assertTrue(query.selectedProperties().has("ID"));
		// Clearing the URL makes the formatter rebuild the text from the parsed parts, so the
		// filter comes out fully parenthesized and percent-encoded.
		query.setUrl(null);
		assertEquals("Customers?$select=Name,ID,ID&$filter=((Address/City%20eq%20'Rome')%20and%20(Age%20gt%203))&$orderby=Rating", QueryFormatter.format(query, context));
	}
}
