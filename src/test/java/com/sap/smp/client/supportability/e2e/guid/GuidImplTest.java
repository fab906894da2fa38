/*
 * Checks that a GUID parsed from its dashed hex form survives conversion to bytes and back, that
 * equality compares values, and that a too-short byte array fails with BufferUnderflowException.
 */
package com.sap.smp.client.supportability.e2e.guid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.BufferUnderflowException;

import org.junit.Test;

public class GuidImplTest {

	@Test
	public void stringAndBytesGiveTheSameGuid() {
		GuidImpl fromString = new GuidImpl("0123abcd-4567-89ef-0123-456789abcdef");
		GuidImpl fromBytes = new GuidImpl(fromString.getBytes());
		assertEquals("0123abcd-4567-89ef-0123-456789abcdef", fromBytes.getHex());
		// toHexBinary gives the same 32 hex digits as getHex, without the dashes.
		assertEquals("0123abcd456789ef0123456789abcdef", fromBytes.toHexBinary());
		assertEquals(fromString, fromBytes);
		assertNotEquals(fromString, new GuidImpl());
	}

	@Test(expected = BufferUnderflowException.class)
	public void tooFewBytesAreRefused() {
		// Eight bytes are half of the 16 that the 32 hex digits of a GUID take, so reading from
		// the buffer runs out.
		new GuidImpl(new byte[8]);
	}
}
