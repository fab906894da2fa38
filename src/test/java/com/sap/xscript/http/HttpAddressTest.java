/*
 * Exercises parsing of absolute and relative HTTP and HTTPS addresses into scheme, host, port,
 * path, query and fragment, and the resolution of relative references against a base. It also
 * checks the exact HttpException messages for malformed input. The expectError helper parses
 * absolute text when no base is given; otherwise it parses relative text and resolves it, then
 * compares the message.
 */
package com.sap.xscript.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class HttpAddressTest {
	@Test
	public void parsesUrlParts() {
		HttpAddress a = HttpAddress.parse("https://example.com:8443/svc/Products?$top=2#frag");
		assertEquals("https", a.getScheme());
		assertEquals("example.com", a.getHost());
		assertEquals(8443, a.getPort());
		assertEquals("/svc/Products", a.getPath());
		assertEquals("?$top=2", a.getQuery());
		assertEquals("#frag", a.getFragment());
		assertEquals("https://example.com:8443", a.schemeAndAuthority());
		assertEquals("https://example.com:8443/svc/Products?$top=2#frag", a.toString());
		// With no explicit port the scheme default applies, 80 for http and 443 for https, and an
		// empty path becomes a single slash.
		HttpAddress b = HttpAddress.parse("http://h");
		assertEquals(80, b.getPort());
		assertEquals("/", b.getPath());
		assertEquals(443, HttpAddress.parse("https://h/").getPort());
		// A bracketed IPv6 host keeps its brackets, and the port is read only from the colon after
		// the closing bracket, so the colons inside do not count.
		HttpAddress v6 = HttpAddress.parse("http://[::1]:81/x");
		assertEquals("[::1]", v6.getHost());
		assertEquals(81, v6.getPort());
		assertEquals(80, HttpAddress.parse("http://[::1]/x").getPort());
		// Only the first # starts the fragment, so the later ? belongs to the fragment and not to
		// the query.
		assertEquals("#f?g", HttpAddress.parse("http://h/p?q#f?g").getFragment());
		HttpAddress rel = HttpAddress.parse("Products(1)?$expand=X", false);
		assertFalse(rel.getAbsolute());
		assertEquals("Products(1)", rel.getPath());
		assertEquals("", rel.schemeAndAuthority());
		assertTrue(HttpAddress.isRelative("a/b") && HttpAddress.isAbsolute("http://h"));
	}

	@Test
	public void resolvesRelativeReferences() {
		HttpAddress base = HttpAddress.parse("http://h:8080/odata/svc/");
		assertEquals("http://h:8080/odata/svc/Products(1)?$format=json",
			HttpAddress.parse("Products(1)?$format=json", false).relativeTo(base).toString());
		// The relative path is appended to the whole base path even though the base has no
		// trailing slash, which gives /a/b/c.
		assertEquals("http://h/a/b/c", HttpAddress.parse("c", false).relativeTo(HttpAddress.parse("http://h/a/b")).toString());
		assertEquals("http://h:8080/other", HttpAddress.parse("/other", false).relativeTo(base).toString());
		// Each .. removes one segment from the base directory: from /odata/svc/, one step leaves
		// /odata/ and two steps leave the root.
		assertEquals("http://h:8080/odata/x", HttpAddress.parse("../x", false).relativeTo(base).toString());
		assertEquals("http://h:8080/y", HttpAddress.parse("../../y", false).relativeTo(base).toString());
		HttpAddress abs = HttpAddress.parse("https://k/z");
		// An absolute reference ignores the base and resolves to an equal address.
		assertEquals(abs, abs.relativeTo(base));
		// Three .. steps from a two-segment base would climb above the root, and this raises an
		// error rather than stopping at the root.
		expectError("../../../z", base, "Cannot apply relative URL '../../../z' to 'http://h:8080/odata/svc/'.");
		// A relative base has no scheme to inherit, so resolving against it fails.
		expectError("x", HttpAddress.parse("y", false), "Missing URL scheme.");
	}

	@Test
	public void badUrlsRaiseHttpException() {
		expectError("host/path", null, "Missing URL scheme.");
		expectError("ftp://h/x", null, "Unsupported URL scheme: ftp.");
		expectError("http://h:abc/x", null, "Invalid authority: h:abc");
		expectError("http://h:0/x", null, "Invalid authority: h:0");
		expectError("http://:80/x", null, "Invalid authority: :80");
	}

	private static void expectError(String url, HttpAddress base, String message) {
		try {
			if (base == null) {
				HttpAddress.parse(url);
			} else {
				// The false flag parses the text as a relative reference so that it can then be
				// resolved against base.
				HttpAddress.parse(url, false).relativeTo(base);
			}
			fail(url);
		} catch (HttpException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
