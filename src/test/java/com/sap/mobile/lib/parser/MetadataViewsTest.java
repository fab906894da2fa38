/*
 * Tests the metadata views built over the schema read from the metadata.xml test resource. The
 * views covered are entity types with their keys, flagged property lists, complex-type expansion
 * and navigation, schema persistence, function imports with their return-type classes and
 * execution URLs, associations, association sets and entity-set capabilities. Each call to
 * schema() reads the resource again, so tests never share a schema object. JSONParserTest also
 * uses schema() for its function-import checks. The helpers navigate from the first Schema element
 * to its EntityContainer and wrap raw documents in the typed views.
 */
package com.sap.mobile.lib.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.mobile.lib.parser.IODataFunctionImport.RETURNTYPE_ENUM;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MetadataViewsTest {

	/** The metadata document of the test resource, read as a server sends it. */
	static ODataSchema schema() throws Exception {
		InputStream in = MetadataViewsTest.class.getResourceAsStream("metadata.xml");
		ODataSchema schema = new ODataSchema();
		schema.read(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
		return schema;
	}

	/**
	 * Walks to the first Schema under edmx:DataServices, then to its EntityContainer.
	 */
	static IParserDocument container() throws Exception {
		return schema().getDocuments("edmx:DataServices", "Schema").get(0).getDocument("EntityContainer");
	}

	/**
	 * Keeps the list order so assertions also check the order of properties.
	 */
	static List<String> names(List<IODataProperty> properties) {
		List<String> names = new ArrayList<String>();
		for (IODataProperty property : properties) {
			names.add(property.getName());
		}
		return names;
	}

	/**
	 * Wraps the first FunctionImport whose Name attribute matches.
	 */
	private static ODataFunctionImport functionImport(String name) throws Exception {
		return new ODataFunctionImport((ParserDocument) container().getDocumentsWithAttribute("Name", name, "FunctionImport").get(0));
	}

	@Test
	public void entityTypeGivesKeysSearchableAndVisiblePropertiesAndExpandsComplexTypes() throws Exception {
		ODataSchema schema = schema();
		// The entity type is found by entity-set name, and key names follow the declared order, Id
		// then Version.
		IODataEntityType type = schema.getEntityTypeForCollection("Products");
		assertEquals("Product", type.getName());
		assertEquals(Arrays.asList("Id", "Version"), type.getKeyPropertyNames());
		assertTrue(type.hasStream());
		// a property without the attribute counts as searchable; only "false" leaves one out
		assertEquals(Arrays.asList("Id", "Price", "Address"), names(type.getSAPSearchablePropertiesData()));
		assertEquals(Arrays.asList("Id", "Price", "Address"), names(type.getGPUseInSearchPropertiesData()));
		// visibility needs the attribute set to "true"
		assertEquals(Arrays.asList("Id"), names(type.getGPVisibleInListPropertiesData()));
		assertEquals(Arrays.asList("Version"), names(type.getGPVisibleInDetailPropertiesData()));

		// The fourth property is Address, a complex property whose children Street and City come
		// from the complex type.
		IODataProperty address = type.getProperties().get(3);
		assertTrue(address.isComplex());
		assertEquals(Arrays.asList("Street", "City"), names(address.getChildPropertiesData()));
		assertEquals("Edm.String", address.getChildPropertyData("City").getType());
		IODataProperty id = type.getProperty("Id");
		assertFalse(id.isComplex());
		assertFalse(id.isNullable());
		// MaxLength is parsed into the int 10.
		assertEquals(10, id.getMaxLength());
		assertEquals("Product ID", id.getLabel());
		assertEquals("ToRole_Supplier", type.getNavigationProperty("Supplier").getToRole());
		// Unknown navigation and collection names give null, not exceptions.
		assertNull(type.getNavigationProperty("Buyer"));
		assertNull(schema.getEntityTypeForCollection("Buyers"));
		assertEquals("Address", schema.getComplexType("DEMO.Address").getName());
	}

	@Test
	public void writtenSchemaReadsBackAndLeavesTheNextDocument() throws Exception {
		// The schema and a second document go to the same writer. The read must stop exactly at
		// the end of the schema so the next read begins at the "next" document.
		StringWriter out = new StringWriter();
		BufferedWriter writer = new BufferedWriter(out);
		schema().write(writer);
		new ParserDocument("next").write(writer);
		// Flush, not close, is enough for the buffered text to reach the StringWriter.
		writer.flush();
		BufferedReader reader = new BufferedReader(new StringReader(out.toString()));
		ODataSchema back = new ODataSchema();
		back.read(reader);
		assertEquals("Product", back.getEntityTypeForCollection("Products").getName());
		ParserDocument next = new ParserDocument();
		next.read(reader);
		assertEquals("next", next.getElementName());
	}

	@Test
	public void functionImportClassifiesReturnTypesAndBuildsExecutionUrl() throws Exception {
		assertEquals(RETURNTYPE_ENUM.RETURNTYPE_FEED, functionImport("FindProducts").getReturnTypeEnum());
		assertEquals(RETURNTYPE_ENUM.RETURNTYPE_ENTRY, functionImport("GetProduct").getReturnTypeEnum());
		assertEquals(RETURNTYPE_ENUM.RETURNTYPE_COMPLEX, functionImport("GetAddress").getReturnTypeEnum());
		assertEquals(RETURNTYPE_ENUM.RETURNTYPE_COMPLEX_COLLECTION, functionImport("GetAddresses").getReturnTypeEnum());
		// a simple type may be named without "Edm."
		assertEquals(RETURNTYPE_ENUM.RETURNTYPE_SIMPLE, functionImport("GetCount").getReturnTypeEnum());
		assertEquals(RETURNTYPE_ENUM.RETURNTYPE_SIMPLE_COLLECTION, functionImport("GetCounts").getReturnTypeEnum());

		ODataFunctionImport find = functionImport("FindProducts");
		assertEquals("GET", find.getHTTPMethod());
		assertEquals("DEMO.Product", find.getActionFor());
		assertEquals(Arrays.asList("Text"), find.getInputParameterNames());
		assertEquals(Arrays.asList("Count"), find.getOutputParameterNames());
		find.setBaseUrl("http://127.0.0.1/svc/");
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		// With no parameters the URL is the base URL plus the import name, with no "?".
		assertEquals("http://127.0.0.1/svc/FindProducts", find.getExecutionUrl(parameters));
		// Values are form-encoded, so a space becomes "+" and "&" becomes "%26". An entry with a
		// null key is left out, and a null value is written as nothing after "=". LinkedHashMap
		// keeps insertion order, which keeps the expected query string stable.
		parameters.put("Text", "a b&c");
		parameters.put(null, "dropped");
		parameters.put("Count", null);
		assertEquals("http://127.0.0.1/svc/FindProducts?Text=a+b%26c&Count=", find.getExecutionUrl(parameters));
	}

	@Test
	public void associationsAndEntitySetsGiveEndsAndCapabilities() throws Exception {
		IParserDocument container = container();
		ODataAssociation association = new ODataAssociation((ParserDocument) schema().getDocuments("edmx:DataServices", "Schema").get(0)
				.getDocument("Association"));
		assertEquals("1", ((ODataAssociation.ODataAssociationEnd) association.getAssociationEnd("ToRole_Supplier")).getMultiplicity());
		// Role lookup is case-sensitive: a lower-case first letter finds nothing.
		assertNull(association.getAssociationEnd("toRole_Supplier"));
		ODataAssociationSet set = new ODataAssociationSet((ParserDocument) container.getDocument("AssociationSet"));
		assertEquals("DEMO.Product_Supplier", set.getAssociation());
		// The association-set end gives the entity set name as its collection id.
		assertEquals("Suppliers", ((ODataAssociation.ODataAssociationEnd) set.getAssociationEnd("ToRole_Supplier")).getCollectionId());

		ODataEntitySet products = new ODataEntitySet((ParserDocument) container.getDocument("EntitySet"));
		assertEquals("Products", products.getName());
		assertFalse(products.isCreatable());
		assertTrue(products.isUpdatable());
		assertTrue(products.isSearchable());
		// The one-argument isSearchable reads the named attribute, so passing the creatable
		// attribute reflects its "false".
		assertFalse(products.isSearchable("sap:creatable"));
	}
}
