/*
 * Tests CsdlParser on two classpath resources: an OData V2 document, v2.xml, and a V4 document,
 * v4.xml, that references a vocabulary. Parsed documents are queried for the resolved model:
 * types, keys, facets, annotations, navigation bindings, and functions and actions with their
 * imports. Further tests show that the options bit mask switches reference fetching and attribute
 * annotations on and off, and that malformed input raises CsdlException with a precise message.
 * The static helpers resource and parseV4 are also used by CsdlCompatibilityCheckerTest.
 */
package com.sap.xscript.csdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.xscript.data.Annotation;
import com.sap.xscript.data.BasicType;
import com.sap.xscript.data.ComplexType;
import com.sap.xscript.data.ComplexValue;
import com.sap.xscript.data.DataMethod;
import com.sap.xscript.data.EntitySet;
import com.sap.xscript.data.EntityType;
import com.sap.xscript.data.EnumType;
import com.sap.xscript.data.PropertyInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;

public class CsdlParserTest {
	/**
	 * Reads a resource next to this class as one UTF-8 string. The delimiter \A matches only at
	 * the start of input, so next() returns the whole content. An empty resource makes next()
	 * throw NoSuchElementException; a missing one makes getResourceAsStream return null and the
	 * Scanner constructor fail.
	 */
	static String resource(String name) {
		InputStream in = CsdlParserTest.class.getResourceAsStream(name);
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	/**
	 * Adds every URL the parser asks for to fetched and serves the classpath resource named by the
	 * URL's last path segment. The two option flags are ORed into one bit mask.
	 */
	static CsdlDocument parseV4(String xml, final List<String> fetched) {
		CsdlParser parser = new CsdlParser();
		parser.setCsdlFetcher(new CsdlFetcher() {
			@Override
			public String fetch(String url) {
				fetched.add(url);
				return resource(url.substring(url.lastIndexOf('/') + 1));
			}
		});
		parser.setCsdlOptions(CsdlParser.OPTION_RESOLVE_REFERENCES | CsdlParser.OPTION_ATTRIBUTE_ANNOTATIONS);
		// Relative reference URIs in the document are resolved against this base URL, which is
		// where the fetched URL asserted below comes from.
		return parser.parse(xml, "http://127.0.0.1/svc/$metadata");
	}

	@Test
	public void parsesV2Metadata() {
		CsdlParser parser = new CsdlParser();
		parser.setCsdlOptions(CsdlParser.OPTION_RESOLVE_REFERENCES | CsdlParser.OPTION_ATTRIBUTE_ANNOTATIONS);
		// Parsed with an empty base URL.
		CsdlDocument doc = parser.parse(resource("v2.xml"), "");
		// Version codes are 200 for this V2 file and 400 for the V4 file below.
		assertEquals(200, doc.getVersionCode());
		assertEquals("GWSAMPLE", doc.getMainSchema().getName());
		EntityType bp = doc.getEntityType("GWSAMPLE.BusinessPartner");
		assertEquals("GWSAMPLE.BusinessPartner", bp.getName());
		assertEquals("BusinessPartner", bp.getLocalName());
		// single() requires exactly one key property.
		assertEquals("BusinessPartnerID", bp.getKeyProperties().single().getName());
		PropertyInfo id = bp.getProperty("BusinessPartnerID");
		assertFalse(id.isNullable());
		assertEquals(Integer.valueOf(10), id.getMaxLength());
		// The sap:label XML attribute becomes an annotation with term sap.label only because
		// OPTION_ATTRIBUTE_ANNOTATIONS is set; without it the list is empty.
		assertEquals("sap.label", id.getAnnotationList().get(0).getTerm().getQualifiedName());
		assertEquals("Bus. Part. ID", id.getAnnotationList().get(0).getValue().toString());
		assertEquals("http://www.sap.com/Protocols/SAPData", doc.getXmlNamespaces().get("sap"));
		// Types are compared by identity, since the parser hands out shared BasicType constants.
		assertSame(BasicType.LOCAL_DATE_TIME, bp.getProperty("CreatedAt").getType());
		assertSame(BasicType.UNSIGNED_BYTE, bp.getProperty("Rating").getType());
		assertSame(BasicType.DAY_TIME_DURATION, bp.getProperty("Opening").getType());
		assertSame(doc.getComplexTypes().get("GWSAMPLE.CT_Address"), bp.getProperty("Address").getType());
		PropertyInfo toOrders = bp.getProperty("ToSalesOrders");
		// A to-many navigation property has an entity-list type, and getItemEntityType gives its
		// element type.
		assertTrue(toOrders.isNavigation() && toOrders.getType().isEntityList());
		assertSame(doc.getEntityType("GWSAMPLE.SalesOrder"), toOrders.getItemEntityType());
		PropertyInfo toBp = doc.getEntityType("GWSAMPLE.SalesOrder").getProperty("ToBusinessPartner");
		assertTrue(toBp.getType().isEntity() && !toBp.isNullable());
		EntityType so = doc.getEntityType("GWSAMPLE.SalesOrder");
		assertTrue(so.isMedia());
		assertEquals(2, so.getKeyProperties().length());
		assertEquals(Integer.valueOf(3), so.getProperty("GrossAmount").getScale());
		assertSame(BasicType.DECIMAL, so.getProperty("GrossAmount").getType());
		assertSame(BasicType.INTEGER, so.getProperty("Quantity").getType());
		EntitySet bps = doc.getEntitySet("BusinessPartnerSet");
		// Navigation bindings are checked in both directions between the two sets.
		assertSame(doc.getEntitySet("SalesOrderSet"), bps.getBinding("ToSalesOrders"));
		assertSame(bps, doc.getEntitySet("SalesOrderSet").getBinding("ToBusinessPartner"));
		assertEquals("sap.creatable", bps.getAnnotationList().get(0).getTerm().getQualifiedName());
		DataMethod confirm = doc.getDataMethod("ConfirmOrder");
		// A V2 function import using POST is reported as an imported action bound to an entity
		// set.
		assertTrue(confirm.isImported() && confirm.isAction());
		assertEquals("POST", confirm.getHttpMethod());
		assertSame(so, confirm.getReturnType());
		assertSame(doc.getEntitySet("SalesOrderSet"), confirm.getEntitySet());
		assertEquals(1, confirm.getParameters().get(0).getMode());
		assertTrue(doc.getDataMethod("Count").isFunction());
		assertEquals(2, doc.getEntityContainers().get("GWSAMPLE.GWSAMPLE_Entities").getDataMethods().size());
	}

	@Test
	public void parsesV4MetadataWithReferences() {
		List<String> fetched = new ArrayList<String>();
		CsdlDocument doc = parseV4(resource("v4.xml"), fetched);
		// Exactly one reference is fetched, with its URL resolved against the base URL given in
		// parseV4.
		assertEquals("[http://127.0.0.1/svc/vocab.xml]", fetched.toString());
		assertEquals(400, doc.getVersionCode());
		assertEquals("Shop", doc.getMainSchema().getName());
		// Schema keys keep the order Test.Vocab, then Shop.
		assertEquals("[Test.Vocab, Shop]", doc.getDataSchemas().keys().toGeneric().toString());
		EnumType color = doc.getEnumTypes().get("Shop.Color");
		assertSame(BasicType.UNSIGNED_BYTE, color.getBaseType());
		assertEquals(2L, color.getMember("Green").longValue());
		EnumType access = doc.getEnumTypes().get("Shop.Access");
		assertTrue(access.isFlags());
		assertEquals(2L, access.getMember("Write").longValue());
		assertSame(BasicType.STRING, doc.getSimpleTypes().get("Shop.Code").getBaseType());
		// Looked up through the alias S.
		EntityType product = doc.getEntityType("S.Product");
		assertTrue(product.isMedia());
		// Level's type comes from the referenced vocabulary schema, which is only available
		// because the reference was fetched.
		assertSame(doc.getEnumTypes().get("Test.Vocab.Level"), product.getProperty("Level").getType());
		PropertyInfo price = product.getProperty("Price");
		assertEquals("9.99", price.getDefaultValue().toString());
		assertEquals(Integer.valueOf(10), price.getPrecision());
		// The Unit annotation on Price carries the qualifier EUR.
		assertEquals("EUR", price.getAnnotationList().get(0).getQualifier());
		assertEquals("Test.Vocab.Unit", price.getAnnotationList().get(0).getTerm().getQualifiedName());
		assertEquals("Product name", product.getProperty("Name").getAnnotationList().get(0).getValue().toString());
		Annotation rating = product.getAnnotationList().get(0);
		assertEquals("3", rating.getValue().toString());
		assertEquals("[EntityType, Property]", rating.getTerm().getAppliesTo().toGeneric().toString());
		assertEquals("Manual", product.getStreamProperties().single().getName());
		assertEquals(15, product.getStructuralProperties().length());
		EntityType special = doc.getEntityType("Shop.Special");
		assertSame(product, special.getBaseType());
		assertSame(special, product.getSubtypes().single());
		assertTrue(special.isOpenType() && special.isMedia());
		assertEquals(17, special.getPropertyList().length());
		// The inherited property is the base type's own PropertyInfo object, not a copy.
		assertSame(price, special.getProperty("Price"));
		assertEquals("ID", special.getKeyProperties().single().getName());
		ComplexType geo = doc.getComplexTypes().get("Shop.GeoAddress");
		assertEquals(4326, geo.getProperty("Location").getSrid());
		// City has no SRID facet and reads as Integer.MAX_VALUE, whereas Location reads 4326.
		assertEquals(Integer.MAX_VALUE, geo.getProperty("City").getSrid());
		EntitySet products = doc.getEntitySet("Products");
		assertSame(doc.getEntitySet("Categories"), products.getBinding("Category"));
		// An unknown navigation path gives the EntitySet.undefined sentinel, not null.
		assertSame(EntitySet.undefined, products.getBinding("Nothing"));
		assertEquals(2, products.getAnnotationList().length());
		// The second annotation has a structured value whose fields are read through its complex
		// type's property metadata.
		ComplexValue info = (ComplexValue)products.getAnnotationList().get(1).getValue();
		assertEquals("All products", info.getString(info.getComplexType().getProperty("Label")));
		assertEquals(7, info.getInt(info.getComplexType().getProperty("Size")));
		assertTrue(doc.getEntitySet("Best").isSingleton());
		assertEquals("[Best]", doc.getSingletons().keys().toGeneric().toString());
		DataMethod top = doc.getDataMethods().get("Shop.TopProducts");
		// Unbound functions that are not imported and have overloads report isOverloaded.
		assertTrue(top.isOverloaded() && top.isFunction() && !top.isImported());
		assertEquals("Shop.Product*", top.getReturnType().getName());
		DataMethod restock = doc.getDataMethods().get("Shop.Restock");
		assertTrue(restock.isBound() && restock.isAction());
		assertEquals(2, restock.getParameters().length());
		DataMethod cheapest = doc.getDataMethod("Cheapest");
		assertTrue(cheapest.isImported());
		assertSame(product, cheapest.getReturnType());
		assertSame(products, cheapest.getEntitySet());
		assertTrue(doc.getDataMethod("Reset").isAction());
		// An action import is reported with HTTP method POST.
		assertEquals("POST", doc.getDataMethod("Reset").getHttpMethod());
	}

	@Test
	public void referencesAndAttributeAnnotationsFollowTheOptions() {
		CsdlParser parser = new CsdlParser();
		// Default options: no attribute annotations and no reference fetching.
		CsdlDocument v2 = parser.parse(resource("v2.xml"), "");
		assertEquals(0, v2.getEntityType("GWSAMPLE.BusinessPartner").getProperty("BusinessPartnerID").getAnnotationList().length());
		// Without reference resolution the vocabulary schema is never loaded, so the type
		// Voc.Level cannot be resolved.
		expectError(resource("v4.xml"), "Unknown type 'Voc.Level'.");
	}

	@Test
	public void malformedMetadataRaisesCsdlException() {
		// Dropping the Level property lets v4.xml parse without references; it is the base for the
		// error cases below.
		String v4 = resource("v4.xml").replace("<Property Name=\"Level\" Type=\"Voc.Level\"/>", "");
		assertEquals(400, new CsdlParser().parse(v4, "").getVersionCode());
		// Truncated XML; a null message selects the generic XML-error prefix check in expectError.
		expectError("<edmx:Edmx", null);
		expectError("<Schema/>", "Invalid metadata: the root element is not edmx:Edmx.");
		expectError("<edmx:Edmx Version=\"4.0\"/>", "Invalid metadata: element 'Edmx' has no 'DataServices' element.");
		expectError(v4.replace("Type=\"Edm.Double\"", "Type=\"Edm.Real\""), "Unknown type 'Edm.Real'.");
		// Removes Shop.Category's ID property and makes its key refer to the missing name Key.
		expectError(v4.replace("<PropertyRef Name=\"ID\"/></Key>\n        <Property Name=\"ID\" Type=\"Edm.Int32\" Nullable=\"false\"/>\n        <NavigationProperty", "<PropertyRef Name=\"Key\"/></Key>\n        <NavigationProperty"), "Key property 'Key' not found in entity type 'Shop.Category'.");
		expectError(v4.replace("DefaultValue=\"9.99\"", "DefaultValue=\"cheap\""), "Invalid default value 'cheap' for type 'decimal'.");
		expectError(v4.replace("EntityType=\"S.Category\"", "EntityType=\"S.Address\""), "Entity set 'Categories' refers to 'S.Address', which is not an entity type.");
		expectError(v4.replace("Target=\"Categories\"", "Target=\"Nowhere\""), "Entity set 'Nowhere' not found.");
		expectError(v4.replace("<Property Name=\"City\" Type=\"Edm.String\"/>", "<Property Type=\"Edm.String\"/>"), "Invalid metadata: element 'Property' has no 'Name' attribute.");
		expectError(v4.replace("BaseType=\"S.Address\"", "BaseType=\"Shop.Product\""), "Invalid base type 'Shop.Product' for type 'Shop.GeoAddress'.");
		expectError(v4.replace("Int=\"7\"", "Int=\"seven\""), "Invalid Int value 'seven' in annotation.");
	}

	/**
	 * Expects parse to throw CsdlException with the given message. The AssertionError from fail()
	 * is not a CsdlException, so it escapes the catch and fails the test.
	 */
	private static void expectError(String xml, String message) {
		try {
			new CsdlParser().parse(xml, "");
			fail();
		} catch (CsdlException e) {
			if (message != null) {
				assertEquals(message, e.getMessage());
			} else {
				assertTrue(e.getMessage().startsWith("Invalid metadata: Invalid XML: "));
			}
		}
	}
}
