/*
 * Checks QueryNumber's conversions between numeric value kinds, its negation and its errors for
 * non-numbers and null. Narrowing keeps the low bits, and fractional values are cut toward zero
 * when converted to whole numbers.
 */
package com.sap.xscript.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.junit.Test;

public class QueryNumberTest {
	@Test
	public void convertsBetweenNumberKinds() {
		assertEquals(300, QueryNumber.getInt(LongValue.of(300L)));
		// 300 does not fit a byte; keeping the low eight bits gives 300 - 256 = 44.
		assertEquals(44, QueryNumber.getByte(IntValue.of(300)));
		assertEquals(new BigDecimal("2.5"), QueryNumber.getDecimal(DoubleValue.of(2.5)));
		assertEquals(new BigDecimal("12345678901234567890"), QueryNumber.getDecimal(IntegerValue.of(new BigInteger("12345678901234567890"))));
		assertEquals(255.0, QueryNumber.getDouble(UnsignedByte.of(255)), 0.0);
		// Fractions are truncated toward zero: 7.9 gives 7 here and -3.7 gives -3 below.
		assertEquals(7L, QueryNumber.getLong(DecimalValue.of(new BigDecimal("7.9"))));
		assertEquals(BigInteger.valueOf(-3), QueryNumber.getInteger(FloatValue.of(-3.7f)));
		assertEquals(1.5f, QueryNumber.getFloat(DecimalValue.of(new BigDecimal("1.5"))), 0.0f);
		// 65535 read as a signed 16-bit value is -1, the same as (short)65535.
		assertEquals((short)65535, QueryNumber.getShort(UnsignedShort.of(65535)));
	}

	@Test
	public void negateWidensSmallTypes() {
		// Byte and short operands are negated into an IntValue rather than their own kind.
		DataValue n = QueryNumber.negate(ByteValue.of((byte)5));
		assertTrue(n instanceof IntValue);
		assertEquals(-5, IntValue.unwrap(n));
		assertEquals(-5, IntValue.unwrap(QueryNumber.negate(ShortValue.of((short)5))));
		assertEquals(new BigDecimal("-1.25"), DecimalValue.unwrap(QueryNumber.negate(DecimalValue.of(new BigDecimal("1.25")))));
		assertEquals(BigInteger.valueOf(-9), IntegerValue.unwrap(QueryNumber.negate(IntegerValue.of(BigInteger.valueOf(9)))));
		assertEquals(-2.0, DoubleValue.unwrap(QueryNumber.negate(DoubleValue.of(2.0))), 0.0);
	}

	@Test
	public void nonNumbersAndNullAreRejected() {
		try {
			QueryNumber.getInt(StringValue.of("1"));
			fail();
		} catch (DataQueryException e) {
			// A non-number fails with a DataQueryException whose cause is the CastException.
			assertTrue(e.getCause() instanceof com.sap.xscript.core.CastException);
		}
		try {
			QueryNumber.getDouble(null);
			fail();
		} catch (DataQueryException e) {
			assertEquals("Unexpected null number value.", e.getMessage());
		}
		try {
			QueryNumber.negate(BooleanValue.of(true));
			fail();
		} catch (DataQueryException e) {
			assertEquals("Cannot negate boolean", e.getMessage());
		}
	}
}
