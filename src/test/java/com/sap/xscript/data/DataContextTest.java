/*
 * Checks DataContext against a parsed copy of the v4 metadata: resolving qualified and collection
 * type names, inferring the expected entity set from a context URL, trimming URLs against the
 * service root, finding a named derived entity type and numbering query aliases. One context
 * object carries the expected-set stack, the service root and the alias list through all the
 * steps, so the assertions depend on their order.
 */
package com.sap.xscript.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sap.xscript.csdl.CsdlDocument;
import com.sap.xscript.csdl.CsdlParser;

import java.util.Scanner;

import org.junit.Test;

public class DataContextTest {
	@Test
	public void resolvesTypesSetsAndUrlsOfTheMetadata() {
		// The "\\A" delimiter makes Scanner return the whole stream as one token, so next() reads
		// the full resource.
		String xml = new Scanner(getClass().getResourceAsStream("/com/sap/xscript/csdl/v4.xml"), "UTF-8").useDelimiter("\\A").next();
		CsdlDocument doc = new CsdlParser().parse(xml.replace("<Property Name=\"Level\" Type=\"Voc.Level\"/>", ""), "");
		EntityType product = doc.getEntityType("Shop.Product");
		DataContext context = new DataContext(doc);
		// The qualifier S resolves to the same type object as Shop.Product, and unknown names in
		// either namespace give null rather than an exception.
		assertSame(product, context.resolveAnyType("S.Product"));
		assertSame(BasicType.INT, context.resolveAnyType("Collection(Edm.Int32)").getItemType());
		assertNull(context.resolveAnyType("Shop.Nothing"));
		assertNull(context.resolveAnyType("Edm.Nothing"));
		assertSame(EntitySet.undefined, context.topExpected().getEntitySet());
		// The expected set becomes Products, the set named first in the fragment, not the target
		// of the /Category navigation after it.
		assertTrue(context.inferEntitySet("http://127.0.0.1/svc/$metadata#Products(1)/Category"));
		assertSame(doc.getEntitySet("Products"), context.topExpected().getEntitySet());
		assertFalse(context.inferEntitySet("$metadata#Nothing/$entity"));
		context.popExpected();
		assertSame(doc.getEntitySet("Best"), context.withExpected(doc.getEntitySet("Best")).topExpected().getEntitySet());
		context.setServiceRoot("http://127.0.0.1/svc/");
		assertEquals("Products(1)", context.maybeRelative("http://127.0.0.1/svc/Products(1)"));
		// maybeRelative returns a URL outside the service root unchanged, while makeRelative
		// returns null for the same URL.
		assertEquals("http://other/x", context.maybeRelative("http://other/x"));
		assertNull(context.makeRelative("http://other/x"));
		assertSame(doc.getEntityType("Shop.Special"), DataContext.findActualEntity(product, "Shop.Special"));
		assertNull(DataContext.findActualEntity(product, "Shop.Category"));
		// Aliases are numbered in the order they are added, p1 then p2, whatever the kind of
		// value.
		assertEquals("p1", context.addAlias(StringValue.of("a/b")));
		assertEquals("p2", context.addAlias(IntValue.of(1)));
		assertEquals(2, context.getAliasValues().size());
		assertFalse(DataContext.forConversionToString().hasMetadata());
	}
}
