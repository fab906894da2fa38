/*
 * Checks QueryParser on URLs against two metadata documents, one for version 4 and one for version
 * 2, and uses QueryFormatter to show that parsed queries format back to a canonical text. The
 * helpers load a fresh DataContext per call, split a URL into path and query string, and reformat
 * after clearing the stored URL. Tests cover path and key forms, system and custom options,
 * operator precedence, literal typing, canonical URLs and entity IDs, and the exact error messages
 * for malformed input.
 */
package com.sap.xscript.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.xscript.csdl.CsdlParser;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Scanner;

import org.junit.Test;

public class QueryParserTest {
	/**
	 * Parses with references resolved and attribute annotations on; each call builds a new
	 * context, so a version change caused by one parse does not reach another test.
	 */
	static DataContext context(String resource) {
		InputStream in = QueryParserTest.class.getResourceAsStream(resource);
		CsdlParser parser = new CsdlParser();
		parser.setCsdlOptions(CsdlParser.OPTION_RESOLVE_REFERENCES | CsdlParser.OPTION_ATTRIBUTE_ANNOTATIONS);
		return new DataContext(parser.parse(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), "http://127.0.0.1/svc/$metadata"));
	}

	static DataContext v4() {
		// The name has no leading slash, so Class.getResourceAsStream looks for it in this class's
		// package, unlike the absolute path used by v2().
		return context("query_v4.xml");
	}

	static DataContext v2() {
		return context("/com/sap/xscript/csdl/v2.xml");
	}

	static DataQuery parse(DataContext context, String url) {
		// Splits at the first '?'; the query part passed on keeps the '?' itself, and null stands
		// for no query part.
		int q = url.indexOf('?');
		return new QueryParser(context).parse(q == -1 ? url : url.substring(0, q), q == -1 ? null : url.substring(q));
	}

	/** Parses the URL and formats the query again (without the URL it was parsed from). */
	static String reformat(DataContext context, String url) {
		DataQuery query = parse(context, url);
		// A DataQuery that still holds a URL formats as that URL (see the withURL case in
		// builderFormatsAsExpected), so it is cleared to make the formatter rebuild the text from
		// the parsed parts.
		query.setUrl(null);
		return QueryFormatter.format(query, context);
	}

	static String filter(String expression) {
		// Strips the fixed prefix and turns %20 back into spaces so expected filters read
		// naturally; "Age sub 1 sub 2" returns "((Age sub 1) sub 2)".
		return reformat(v4(), "Customers?$filter=" + expression).substring("Customers?$filter=".length()).replace("%20", " ");
	}

	static void assertError(DataContext context, String url, String message) {
		try {
			parse(context, url);
			// fail throws an AssertionError, which is not a DataQueryException, so a missing error
			// is not swallowed by the catch.
			fail("no error for " + url);
		} catch (DataQueryException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void parsesPathAndOptionsIntoQuery() {
		DataContext context = v4();
		DataQuery query = parse(context, "Customers(7)/Orders?$filter=Amount gt 10&$orderby=Number desc&$select=Amount,Placed"
				+ "&$expand=Customer($select=Name)&$top=5&$skip=2&$count=true&$format=json&debug=on");
		assertSame(context.getEntitySet("Customers"), query.getEntitySet());
		// Key values are stored by property name; the single unnamed value 7 maps to the key
		// property ID.
		assertEquals(7, IntValue.unwrap(query.getEntityKey().getMap().get("ID")));
		assertEquals("Orders", query.getPropertyPath().getDefinedProperty().getName());
		// The filter value is the root of the expression tree; the first argument of gt is a
		// DataPath to Amount.
		QueryOperatorCall gt = (QueryOperatorCall)query.getQueryFilter().getValue();
		assertEquals("gt", gt.getQueryOperator().getName());
		assertEquals("Amount", ((DataPath)gt.getCallArguments().get(0)).getDefinedProperty().getName());
		assertEquals("Number", query.getSortItems().get(0).toProperty().getName());
		assertSame(SortOrder.DESCENDING, query.getSortItems().get(0).getOrder());
		assertTrue(query.selectsProperty(context.getEntityType("Q.Order").getProperty("Placed")));
		assertEquals("Customer", query.getExpandItems().get(0).toProperty().getName());
		assertEquals("Name", query.getExpandItems().get(0).getQuery().getSelectItems().get(0).toProperty().getName());
		query = parse(context, "Customers?$expand=Orders($select=Amount;$expand=Customer)");
		assertEquals("Amount", query.getExpandItems().get(0).getQuery().getSelectItems().get(0).toProperty().getName());
		assertEquals("Customer", query.getExpandItems().get(0).getQuery().getExpandItems().get(0).toProperty().getName());
		query = parse(context, "Customers(7)/Orders?$top=5&$skip=2&$count=true&$format=json&debug=on");
		assertEquals(Integer.valueOf(5), query.getTopCount());
		assertEquals(Integer.valueOf(2), query.getSkipCount());
		assertTrue(query.getCountInline());
		// The test expects $format=json to be recorded as data format 2, and an unknown option
		// such as debug to land among the custom options.
		assertEquals(Integer.valueOf(2), query.getDataFormat());
		assertEquals("on", query.getCustomOptions().get("debug"));
	}

	@Test
	public void parsedUrlFormatsToEqualOne() {
		DataContext context = v4();
		// Every URL here is already in the formatter's canonical form, so each must come back
		// unchanged: values percent-encoded, filters parenthesized and options in the formatter's
		// own order.
		String[] urls = {"Customers", "Boss", "Customers(5)", "Orders(CustomerID=1,Number=2)", "Customers(1)/Address/City", "Customers/Q.VIP",
			"Customers/$count", "Customers?$select=Name,Address/City&$expand=Orders($select=Amount;$filter=(Amount%20gt%205);$top=2)",
			"Customers?$filter=(Name%20eq%20'O''Neil')&$orderby=Name%20desc,Age&$skip=2&$top=5&$count=true",
			"Customers?$select=*", "Customers?$orderby=concat(Name,'x')%20desc,Age", "Customers?custom=1&$filter=contains(Name,'a')", "TopCustomers(Count=3,City='X')", "Reset",
			"Customers(1)/Q.Total(Year=2020)"};
		for (String url : urls) {
			assertEquals(url, reformat(context, url));
		}
		// Under version 2 the options come out as $expand, $top, $inlinecount whatever their input
		// order.
		assertEquals("BusinessPartnerSet('A')/ToSalesOrders?$expand=ToBusinessPartner&$top=1&$inlinecount=allpages",
				reformat(v2(), "BusinessPartnerSet('A')/ToSalesOrders?$inlinecount=allpages&$top=1&$expand=ToBusinessPartner"));
		assertEquals("ConfirmOrder?SalesOrderID='1'", reformat(v2(), "ConfirmOrder?SalesOrderID='1'"));
	}

	@Test
	public void builderFormatsAsExpected() {
		DataContext context = v4();
		EntitySet customers = context.getEntitySet("Customers");
		EntityType customer = customers.getEntityType();
		PropertyInfo name = customer.getProperty("Name");
		PropertyInfo age = customer.getProperty("Age");
		// The operator is looked up by its URL name, and its arguments are the property first and
		// the literal second.
		QueryFilter adult = QueryFilter.from(new QueryOperatorCall(QueryOperator.operatorMap.get("ge"), new DataValueList().addNullable(age).addNullable(IntValue.of(18))));
		DataQuery query = new DataQuery().from(customers).select(name, age).expandWithQuery(customer.getProperty("Orders"), new DataQuery().top(3))
				.filter(adult).filter(QueryFilter.from(new QueryFunctionCall(QueryFunction.forName("startswith"), new DataValueList().addNullable(name).addNullable(StringValue.of("A b")))))
				.orderBy(age, SortOrder.DESCENDING).thenBy(name).skip(10).top(5).inlineCount().custom("x", "1");
		// The two filter calls are joined with and; the custom option x=1 comes right after
		// $select, before $expand, and inlineCount() is written as $count=true under version 4.
		assertEquals("Customers?$select=Name,Age&x=1&$expand=Orders($top=3)&$filter=((Age%20ge%2018)%20and%20startswith(Name,'A%20b'))"
				+ "&$orderby=Age%20desc,Name&$skip=10&$top=5&$count=true", QueryFormatter.format(query, context));
		assertEquals(QueryFormatter.format(query, context), query.toString());
		EntityKey key = new EntityKey().withProperty(customer.getProperty("ID"), IntValue.of(4));
		assertEquals("Customers(4)/Orders/$count", new DataQuery().from(customers).withKey(key).property(customer.getProperty("Orders")).count().toString());
		assertEquals("Customers(4)/Q.VIP", new DataQuery().from(customers).withKey(key).withType(context.getEntityType("Q.VIP")).toString());
		// selectKey and selectAll both append, giving ID followed by *.
		assertEquals("Customers?$select=ID,*", new DataQuery().from(customers).selectKey().selectAll().toString());
		assertEquals("Reset", new DataQuery().invoke(context.getDataMethod("Reset")).toString());
		// A query given an explicit URL formats as that URL and ignores later builder calls such
		// as from and top(9).
		assertEquals("Customers?$top=1", new DataQuery().withURL("Customers?$top=1").from(customers).top(9).toString());
	}

	@Test
	public void canonicalUrlsAndEntitySets() {
		DataContext context = v4();
		context.setServiceRoot("http://127.0.0.1/svc/");
		EntitySet orders = context.getEntitySet("Orders");
		// The service root set above is needed because the URL is absolute and must start with it;
		// the same path under another root gives null below.
		EntityValue order = QueryParser.parseCanonicalURL("http://127.0.0.1/svc/Orders(CustomerID=3,Number=4)", context);
		assertSame(orders, order.getEntitySet());
		// Number comes back as a LongValue although written as 4, as in keyForms, while CustomerID
		// is an int.
		assertEquals(4L, LongValue.unwrap(order.getDataValue(orders.getEntityType().getProperty("Number"))));
		assertEquals("Orders(CustomerID=3,Number=4)", QueryFormatter.formatCanonicalURL(order, context));
		// Passing true prefixes the service root to make the URL absolute.
		assertEquals("http://127.0.0.1/svc/Orders(CustomerID=3,Number=4)", QueryFormatter.formatCanonicalURL(order, context, true));
		assertEquals("Orders(CustomerID=3,Number=4)", QueryFormatter.formatEntityID(order, context));
		// An entity ID made of the odata:entry: prefix and a canonical path resolves to the entity
		// set of that path.
		assertSame(context.getEntitySet("Customers"), QueryParser.parseEntityID("odata:entry:Customers(2)", context).getEntitySet());
		// Only a keyed entity-set URL counts as canonical: a singleton, a whole set, a property
		// path and a foreign root all return null.
		assertNull(QueryParser.parseCanonicalURL("Boss", context));
		assertNull(QueryParser.parseCanonicalURL("Customers", context));
		assertNull(QueryParser.parseCanonicalURL("Customers(1)/Name", context));
		assertNull(QueryParser.parseCanonicalURL("http://127.0.0.1/other/Customers(1)", context));
		// inferEntitySet accepts a context URL fragment, with or without /$entity, and a canonical
		// key URL; a navigation path, a keyed singleton and unparseable text all return null.
		assertSame(orders, QueryParser.inferEntitySet("http://127.0.0.1/svc/$metadata#Orders", context));
		assertSame(orders, QueryParser.inferEntitySet("$metadata#Orders/$entity", context));
		assertSame(orders, QueryParser.inferEntitySet("Orders(CustomerID=3,Number=4)", context));
		assertNull(QueryParser.inferEntitySet("Orders(1)/Customer", context));
		assertNull(QueryParser.inferEntitySet("Boss(1)", context));
		assertNull(QueryParser.inferEntitySet("Orders{", context));
	}

	@Test
	public void malformedUrlsRaiseMessages() {
		DataContext context = v4();
		// Each case pins the exact message, which quotes the offending text, such as the remaining
		// argument list after the stray right parenthesis.
		assertError(context, "Customers?$filter=contains(Name),'x')", "Unexpected right parenthesis in argument list: (Name),'x'");
		assertError(context, "Customers?$filter=(Age eq 1", "Missing closing parentheses: (Age eq 1");
		assertError(context, "Customers?$filter=Nope eq 1", "Entity type 'Q.Customer' does not have a property named 'Nope'");
		assertError(context, "Customers?$filter=Name eq X'zz'", "Unknown type 'X' cannot be used to qualify literal 'zz'");
		assertError(context, "Customers?$filter=Rating eq 1.2.3", "Invalid numeric literal: 1.2.3");
		assertError(context, "Orders?$filter=Placed eq 2020-13-01", "Cannot parse value '2020-13-01' as type 'LocalDate'.");
		// The '[' character is reported by its code point rather than as itself.
		assertError(context, "Customers?$filter=Name eq [1]", "Unexpected query character: U+005B");
		assertError(context, "Customers(1", "Unsupported request path: Customers(1");
		assertError(context, "Nowhere", "Unsupported request path: Nowhere");
		assertError(context, "Customers?$top=-1", "Unsupported $top value: -1");
		assertError(context, "Customers?$count=yes", "Unsupported $count value: yes");
		assertError(context, "Customers?$format=xml", "Unsupported result format: xml");
		assertError(context, "Customers?$select=Name eq 1", "Invalid $select tokens: Name eq 1");
		assertError(context, "Customers?$orderby=,Name", "Invalid $orderby tokens: ,Name");
		// The two spaces are collapsed in the message, which joins the tokens with single spaces.
		assertError(context, "Customers?$orderby=Name  down", "Unsupported value tokens: Name down");
		assertError(context, "Customers?$top=1&$bogus=2", "Unexpected query tokens: &$bogus=2");
		// A function call missing any declared parameter fails even when the others are given.
		assertError(context, "TopCustomers(City='X')", "Missing parameter: Count in TopCustomers(City='X')");
		// A path of $ followed by a number is read as a Content-ID reference and rejected here.
		assertError(context, "$1", "Invalid Content-ID reference: $1");
		assertError(v2(), "BusinessPartnerSet?$inlinecount=some", "Unsupported $inlinecount value: some");
	}

	@Test
	public void v2FunctionParametersAfterAnOption() {
		// The query part is passed without a leading '?', and the function parameter follows $top;
		// the version 2 parser still finds SalesOrderID among the options.
		DataQuery query = new QueryParser(v2()).parse("ConfirmOrder", "$top=2&SalesOrderID='1'");
		assertEquals(Integer.valueOf(2), query.getTopCount());
		assertEquals("1", StringValue.unwrap(query.getMethodCall().getParameters().get(0).getValue()));
	}

	@Test
	public void operatorPrecedence() {
		// and binds tighter than or, so the or is the outermost node.
		assertEquals("((Age eq 1) or ((Age gt 2) and (Name ne 'x')))", filter("Age eq 1 or Age gt 2 and Name ne 'x'"));
		// mul binds tighter than add and sub, which associate left: Age add (2 mul 3), then sub 1,
		// then eq 7.
		assertEquals("(((Age add (2 mul 3)) sub 1) eq 7)", filter("Age add 2 mul 3 sub 1 eq 7"));
		assertEquals("(((Age add 2) mul 3) eq 7)", filter("(Age add 2) mul 3 eq 7"));
		// Unary minus on a property becomes its own parenthesized node, while -5 in the next case
		// stays a signed literal.
		assertEquals("(((Age div 2) mod 3) le (-Age))", filter("Age div 2 mod 3 le -Age"));
		assertEquals("(((-Age) add 1) lt -5)", filter("-Age add 1 lt -5"));
		assertEquals("((Age sub 1) sub 2)", filter("Age sub 1 sub 2"));
		assertEquals("(contains(Name,'a') and endswith(Name,'z'))", filter("contains(Name,'a') and endswith(Name,'z')"));
		// Spaces inside function parentheses are dropped.
		assertEquals("(length(trim(Name)) eq 3)", filter("length( trim(Name) ) eq 3"));
	}

	@Test
	public void literalKinds() {
		DataContext context = v4();
		assertEquals("((((Age eq 5) and (Age eq 300)) and (Age eq 70000)) and (Age eq 5000000000))", filter("Age eq 5 and Age eq 300 and Age eq 70000 and Age eq 5000000000"));
		QueryOperatorCall and = (QueryOperatorCall)parse(context, "Customers?$filter=Age eq 5 and Age eq 300").getQueryFilter().getValue();
		// Integer literals take the smallest fitting type: 5 becomes BYTE and 300 SHORT.
		assertSame(BasicType.BYTE, ((QueryOperatorCall)and.getCallArguments().get(0)).getCallArguments().get(1).getDataType());
		assertSame(BasicType.SHORT, ((QueryOperatorCall)and.getCallArguments().get(1)).getCallArguments().get(1).getDataType());
		// Exponent notation is normalized, so 1.5e3 formats as 1500.0; the f and d suffixes in the
		// next case are dropped under version 4.
		assertEquals("(((Rating eq 1.5) and (Rating eq 1500.0)) and (Rating eq NaN))", filter("Rating eq 1.5 and Rating eq 1.5e3 and Rating eq NaN"));
		assertEquals("(((Rating eq 2.5) and (Rating eq 2.5)) and (Rating eq -INF))", filter("Rating eq 2.5f and Rating eq 2.5d and Rating eq -INF"));
		// %27%27 decodes to two quotes, which is an escaped quote inside the string.
		assertEquals("((Name eq null) and (Name ne 'it''s'))", filter("Name eq null and Name ne 'it%27%27s'"));
		assertEquals("(Color eq Q.Color'Red')", filter("Color eq Q.Color'Red'"));
		assertEquals("((Placed lt 2020-01-02T03:04:05Z) and (Ref eq 01234567-89ab-cdef-0123-456789abcdef))",
				reformat(context, "Orders?$filter=Placed lt 2020-01-02T03:04:05Z and Ref eq 01234567-89ab-cdef-0123-456789abcdef").substring(15).replace("%20", " "));
		assertEquals("((Placed ge 2020-01-02) and (Placed lt 10:20:30))", reformat(context, "Orders?$filter=Placed ge 2020-01-02 and Placed lt 10:20:30").substring(15).replace("%20", " "));
		assertEquals("(((Name eq binary'AQI=') and (Name eq duration'PT1H')) and (Name eq true))", filter("Name eq binary'AQI=' and Name eq duration'PT1H' and Name eq true"));
		DataContext v2 = v2();
		// Version 2 suffixes are upper-cased on output, 3l to 3L and 2m to 2M, as are the hex
		// digits of X'0aff'.
		assertEquals("SalesOrderSet?$filter=((((GrossAmount%20gt%201.5M)%20and%20(Item%20eq%203L))%20and%20(GrossAmount%20lt%202M))%20and%20(SalesOrderID%20ne%20X'0AFF'))",
				reformat(v2, "SalesOrderSet?$filter=GrossAmount gt 1.5M and Item eq 3l and GrossAmount lt 2m and SalesOrderID ne X'0aff'"));
		assertEquals("BusinessPartnerSet?$filter=((CreatedAt%20gt%20datetime'2020-01-01T00:00:00')%20and%20(Opening%20lt%20time'PT10H20M'))"
				+ "&$orderby=CompanyName", reformat(v2, "BusinessPartnerSet?$filter=CreatedAt gt datetime'2020-01-01T00:00:00' and Opening lt time'PT10H20M'&$orderby=CompanyName"));
		// 9223372036854775808 is one more than Long.MAX_VALUE, so it is parsed as a decimal; the
		// next two cases show that the minimum long (with L) and the minimum int still parse as
		// long and int, the minus sign being part of the literal.
		assertEquals(new BigDecimal("9223372036854775808"), DecimalValue.unwrap(((QueryOperatorCall)parse(context, "Orders?$filter=Number eq 9223372036854775808").getQueryFilter().getValue()).getCallArguments().get(1)));
		assertEquals(Long.MIN_VALUE, LongValue.unwrap(((QueryOperatorCall)parse(context, "Orders?$filter=Number eq -9223372036854775808L").getQueryFilter().getValue()).getCallArguments().get(1)));
		assertEquals(Integer.MIN_VALUE, IntValue.unwrap(((QueryOperatorCall)parse(context, "Orders?$filter=Number eq -2147483648").getQueryFilter().getValue()).getCallArguments().get(1)));
		assertEquals("BusinessPartnerSet?$filter=substringof('x',CompanyName)", reformat(v2, "BusinessPartnerSet?$filter=substringof('x',CompanyName)"));
		// Under version 4, substringof is rewritten to contains with its two arguments swapped;
		// version 2 keeps it as written.
		assertEquals("Customers?$filter=contains(Name,'x')", reformat(context, "Customers?$filter=substringof('x',Name)"));
	}

	@Test
	public void keyForms() {
		DataContext context = v4();
		assertEquals(1, IntValue.unwrap(parse(context, "Customers(ID=1)").getEntityKey().getMap().get("ID")));
		// Named key parts may come in any order; formatting puts them in the declared key order,
		// CustomerID then Number.
		DataValueMap key = parse(context, "Orders(Number=9,CustomerID=3)").getEntityKey().getMap();
		assertEquals(3, IntValue.unwrap(key.get("CustomerID")));
		assertEquals(9L, LongValue.unwrap(key.get("Number")));
		assertEquals("Orders(CustomerID=3,Number=9)", reformat(context, "Orders(Number=9,CustomerID=3)"));
		// Parameter aliases such as @k are replaced by their values from the query string, in
		// keys, bound-function parameters and function imports alike, and the alias options vanish
		// from the output.
		assertEquals("Customers(7)", reformat(context, "Customers(@k)?@k=7"));
		assertEquals("Customers(1)/Q.Total(Year=5)?$top=1", reformat(context, "Customers(1)/Q.Total(Year=@y)?@y=5&$top=1"));
		assertEquals("TopCustomers(Count=2,City='X')", reformat(context, "TopCustomers(Count=@c,City=@t)?@c=2&@t='X'"));
		assertEquals("SalesOrderSet(SalesOrderID='1',Item=2)", reformat(v2(), "SalesOrderSet(SalesOrderID='1',Item=2)"));
		// A leading slash, an odata:4.0/ version prefix and percent-encoded parentheses are all
		// accepted.
		assertEquals("Customers(1)", reformat(context, "/odata:4.0/Customers%281%29"));
		assertError(context, "Customers(Name='x')", "Key predicate: property 'Name' is not a key property!");
		assertError(context, "Customers(Nope=1)", "Key predicate: property 'Nope' does not exist!");
		// A compound key must name every key property; a single positional value or an expression
		// is rejected with the different messages below.
		assertError(context, "Orders(CustomerID=1)", "Key predicate (CustomerID=1) is not valid for entity set 'Orders'.");
		assertError(context, "Orders(1)", "Unsupported key predicate: Orders(1)");
		assertError(context, "Orders(1 add 2)", "Entity set 'Orders' requires a compound key predicate, but found: 1 add 2");
	}

	@Test
	public void versionPrefixAndPercentForms() {
		DataContext context = v4();
		DataQuery query = parse(context, "odata:2.0/Customers");
		// The version prefix changes the shared context's version code, not only this query.
		assertEquals(200, context.getVersionCode());
		assertEquals("Customers", query.getEntitySet().getName());
		assertFalse(query.getCountOnly());
		// Percent escapes in option names and values are decoded, and the output re-encodes the
		// comma in upper case, %2c becoming %2C.
		assertEquals("Customers?$filter=(Name%20eq%20'a%2Cb')", reformat(v4(), "Customers?%24filter=Name%20eq%20%27a%2cb%27"));
	}
}
