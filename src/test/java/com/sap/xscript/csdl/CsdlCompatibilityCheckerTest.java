/*
 * Checks CsdlCompatibilityChecker by comparing a parsed baseline of the v4.xml resource with a
 * copy edited through String.replace. Additions are expected to pass and to be flagged as
 * extensions on the new document. Removals and changes are expected to raise a CsdlException
 * listing each problem, unless the old document's canRemoveAnything, canChangeAnything or
 * openEnumerations flags are set first. check records its findings on the elements of both
 * documents, so the tests parse new documents for each comparison.
 */
package com.sap.xscript.csdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import org.junit.Test;

public class CsdlCompatibilityCheckerTest {
	/**
	 * Loaded once and shared by all tests; each replace returns a new string, so no edit leaks
	 * into another test.
	 */
	private static final String V4 = CsdlParserTest.resource("v4.xml");

	/**
	 * Uses the same reference-resolving parser setup as the parser tests; the list of fetched URLs
	 * is not used here.
	 */
	private static CsdlDocument parse(String xml) {
		return CsdlParserTest.parseV4(xml, new ArrayList<String>());
	}

	@Test
	public void acceptsAdditionsAndMarksThemAsExtensions() {
		CsdlDocument oldDoc = parse(V4);
		// Three additions: property Extra after Discount, entity set Specials after singleton
		// Best, and complex type Size before the first TypeDefinition. Each replace needs an exact
		// text match in v4.xml; a miss leaves the text unchanged and the assertions below fail.
		CsdlDocument newDoc = parse(V4.replace("<Property Name=\"Discount\" Type=\"Edm.Double\"/>",
			"<Property Name=\"Discount\" Type=\"Edm.Double\"/><Property Name=\"Extra\" Type=\"Edm.String\"/>")
			.replace("<Singleton Name=\"Best\" Type=\"Shop.Product\"/>", "<Singleton Name=\"Best\" Type=\"Shop.Product\"/><EntitySet Name=\"Specials\" EntityType=\"Shop.Special\"/>")
			.replace("<TypeDefinition", "<ComplexType Name=\"Size\"><Property Name=\"W\" Type=\"Edm.Int32\"/></ComplexType><TypeDefinition"));
		new CsdlCompatibilityChecker(oldDoc, newDoc).check();
		assertTrue(newDoc.getEntityType("Shop.Special").getProperty("Extra").isExtension());
		// Discount also exists in the old document, so only the added Extra is marked.
		assertFalse(newDoc.getEntityType("Shop.Special").getProperty("Discount").isExtension());
		assertTrue(newDoc.getEntitySet("Specials").isExtension());
		assertTrue(newDoc.getComplexTypes().get("Shop.Size").isExtension());
		assertFalse(newDoc.getEntitySet("Products").isExtension());
	}

	@Test
	public void rejectsRemovalsAndChanges() {
		CsdlDocument oldDoc = parse(V4);
		// Removes Note and singleton Best, and turns Stock from a non-nullable Int64 into a
		// nullable Int32.
		CsdlDocument newDoc = parse(V4.replace("<Property Name=\"Note\" Type=\"Edm.String\"/>", "")
			.replace("<Property Name=\"Stock\" Type=\"Edm.Int64\" Nullable=\"false\"/>", "<Property Name=\"Stock\" Type=\"Edm.Int32\"/>")
			.replace("<Singleton Name=\"Best\" Type=\"Shop.Product\"/>", ""));
		try {
			new CsdlCompatibilityChecker(oldDoc, newDoc).check();
			fail();
		} catch (CsdlException e) {
			// Stock and Note each appear twice, once for Shop.Product and once for the derived
			// Shop.Special. The type change is reported as 'long' to 'int?'. One hint line is
			// added for changes and one for removals. The exact line order is fixed by this
			// assertion.
			assertEquals("Incompatible changes were made to the service metadata:\n"
				+ "    Changed property type from 'long' to 'int?' for 'Shop.Product/Stock'.\n"
				+ "    Changed property type from 'long' to 'int?' for 'Shop.Special/Stock'.\n"
				+ "    Removed singleton 'Best'.\n"
				+ "    Removed structural property 'Note' from 'Shop.Product'.\n"
				+ "    Removed structural property 'Note' from 'Shop.Special'.\n"
				+ "    (Please refer to the documentation of 'DataService.refreshMetadata' in regard to pre-approval of model element changes).\n"
				+ "    (Please refer to the documentation of 'DataService.refreshMetadata' in regard to pre-approval of model element removals).", e.getMessage());
		}
	}

	@Test
	public void preApprovedRemovalsAndChangesAreApplied() {
		CsdlDocument oldDoc = parse(V4);
		// Pre-approval is set on the old document, before check runs.
		oldDoc.setCanRemoveAnything(true);
		oldDoc.setCanChangeAnything(true);
		// Removes Note, points Categories at S.Special, and adds Stock as a second key property on
		// the entity type whose key block matches this text.
		CsdlDocument newDoc = parse(V4.replace("<Property Name=\"Note\" Type=\"Edm.String\"/>", "")
			.replace("<EntitySet Name=\"Categories\" EntityType=\"S.Category\">", "<EntitySet Name=\"Categories\" EntityType=\"S.Special\">")
			.replace("<PropertyRef Name=\"ID\"/></Key>\n        <Property Name=\"ID\" Type=\"Edm.Int32\" Nullable=\"false\"/>\n        <Property Name=\"Name\"",
				"<PropertyRef Name=\"ID\"/><PropertyRef Name=\"Stock\"/></Key>\n        <Property Name=\"ID\" Type=\"Edm.Int32\" Nullable=\"false\"/>\n        <Property Name=\"Name\""));
		new CsdlCompatibilityChecker(oldDoc, newDoc).check();
		// Approved removals are recorded on the old document's elements, not on the new one.
		assertTrue(oldDoc.getEntityType("Shop.Product").getProperty("Note").isRemoved());
		assertFalse(oldDoc.getEntityType("Shop.Product").getProperty("Name").isRemoved());
	}

	@Test
	public void enumerationMembersAndMethods() {
		CsdlDocument oldDoc = parse(V4);
		String added = V4.replace("<Member Name=\"Green\" Value=\"2\"/>", "<Member Name=\"Green\" Value=\"2\"/><Member Name=\"Blue\" Value=\"4\"/>");
		try {
			// With the default settings, adding an enum member is incompatible.
			new CsdlCompatibilityChecker(oldDoc, parse(added)).check();
			fail();
		} catch (CsdlException e) {
			assertEquals("Incompatible changes were made to the service metadata:\n    Added enumeration member 'Blue' to 'Shop.Color'.\n"
				+ "    (Please refer to the documentation of 'CsdlDocument.hasOpenEnumerations' in regard to the addition of enumeration members).", e.getMessage());
		}
		// oldDoc is reused after the failed check. Only the new document is parsed again.
		oldDoc.setOpenEnumerations(true);
		CsdlDocument newDoc = parse(added);
		new CsdlCompatibilityChecker(oldDoc, newDoc).check();
		assertTrue(newDoc.getEnumTypes().get("Shop.Color").getMember("Blue").isExtension());
		// Changes Green's value from 2 to 3, renames Restock's second parameter, and replaces
		// action Reset and its import with a function returning Edm.Boolean.
		String changed = V4.replace("<Member Name=\"Green\" Value=\"2\"/>", "<Member Name=\"Green\" Value=\"3\"/>")
			.replace("<Parameter Name=\"Amount\" Type=\"Edm.Int32\" Nullable=\"false\"/>", "<Parameter Name=\"Quantity\" Type=\"Edm.Int32\" Nullable=\"false\"/>")
			.replace("<Action Name=\"Reset\"/>", "<Function Name=\"Reset\"><ReturnType Type=\"Edm.Boolean\"/></Function>")
			.replace("ActionImport Name=\"Reset\" Action=\"S.Reset\"", "FunctionImport Name=\"Reset\" Function=\"S.Reset\"");
		try {
			// Both sides are parsed fresh, so the open-enumeration flag set above does not apply.
			new CsdlCompatibilityChecker(parse(V4), parse(changed)).check();
			fail();
		} catch (CsdlException e) {
			// contains is used rather than equals, so other lines and their order are not checked;
			// m is passed as the failure text to show the whole output.
			String m = e.getMessage();
			assertTrue(m, m.contains("    Changed enumeration value from '2' to '3' for 'Shop.Color/Green'.\n"));
			assertTrue(m, m.contains("    Changed parameter name of action 'Shop.Restock' parameter #2' from 'Amount' to 'Quantity'.\n"));
			assertTrue(m, m.contains("    Changed action import 'Reset' to function import 'Reset'.\n"));
			// The action had no ReturnType, so it reads as 'void'; the function's nullable
			// Edm.Boolean reads as 'boolean?'.
			assertTrue(m, m.contains("    Changed return type of action 'Shop.Reset' from 'void' to 'boolean?'.\n"));
		}
	}
}
