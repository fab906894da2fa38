/*
 * Tests how BaseRequest builds its headers from its ETag and from shared static state: the X-CSRF
 * switch, the stored token and the cookie list. That state is static, so resetShared restores it
 * after every test to keep a token or cookie from leaking into the next test.
 */
package com.sap.mobile.lib.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class BaseRequestTest {

	@After
	public void resetShared() {
		ConnectivityParameters.isXcsrfEnabled = false;
		BaseRequest.xsrfToken = "";
		BaseRequest.setCookie.clear();
	}

	@Test
	public void eTagGivesOneConditionalHeader() {
		BaseRequest request = new BaseRequest();
		// Mode 1 gives If-Match, 2 gives If-None-Match and 3 gives If-Range. Each call replaces
		// the previous conditional header, and any other mode throws IllegalArgumentException.
		request.setETag("W/\"1\"", 1);
		assertEquals("W/\"1\"", request.getHeaders().get("If-Match"));
		request.setETag("e2", 2);
		Map<String, String> headers = request.getHeaders();
		assertEquals(1, headers.size());
		assertEquals("e2", headers.get("If-None-Match"));
		request.setETag("e3", 3);
		assertEquals("e3", request.getHeaders().get("If-Range"));
		try {
			request.setETag("e4", 4);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// Setting null headers leaves an empty map, not null.
		request.setHeaders(null);
		assertTrue(request.getHeaders().isEmpty());
	}

	@Test
	public void xcsrfReadFetchesAndChangeSendsTokenAndCookies() {
		ConnectivityParameters.isXcsrfEnabled = true;
		BaseRequest read = new BaseRequest();
		// A request with the default method asks for a token with "Fetch" when X-CSRF is on.
		assertEquals("Fetch", read.getHeaders().get("x-csrf-token"));

		BaseRequest change = new BaseRequest();
		// With request method 2 nothing is fetched, and no token header is sent until a token is
		// stored.
		change.setRequestMethod(2);
		assertFalse(change.getHeaders().containsKey("x-csrf-token"));
		BaseRequest.xsrfToken = "T0k";
		assertFalse(change.getHeaders().containsKey("cookie"));
		BaseRequest.setCookie.add("a=1");
		BaseRequest.setCookie.add("b=2");
		Map<String, String> headers = change.getHeaders();
		assertEquals("T0k", headers.get("x-csrf-token"));
		// Cookies are joined with "; " in the order they were added, and the cookie header appears
		// only once the list is not empty.
		assertEquals("a=1; b=2", headers.get("cookie"));

		ConnectivityParameters.isXcsrfEnabled = false;
		assertFalse(new BaseRequest().getHeaders().containsKey("x-csrf-token"));
	}
}
