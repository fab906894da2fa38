/*
 * Negates an arbitrary-precision integer, which cannot overflow the way int negation can.
 */
package com.sap.xscript.core;

import java.math.BigInteger;

public abstract class IntegerOperator {
	public static BigInteger negate(BigInteger value) {
		return value.negate();
	}
}
