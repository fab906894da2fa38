package com.sap.mobile.lib.supportability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Test;

public class BoundedBufferedReaderTest {

	@Test
	public void wrappingReadsNoFurtherThanTheLinesTaken() throws Exception {
		BufferedReader outer = new BufferedReader(new StringReader("first\r\nsecond\nthird"));
		BoundedBufferedReader inner = new BoundedBufferedReader(outer);
		assertEquals("first", inner.readLine());
		assertEquals("second", inner.readLine());
		assertEquals("third", outer.readLine());
		assertNull(inner.readLine());
	}
}
