/*
 * Negates a decimal and keeps its scale, so 1.50 becomes -1.50.
 */
package com.sap.xscript.core;

import java.math.BigDecimal;

public abstract class DecimalOperator {
	public static BigDecimal negate(BigDecimal value) {
		return value.negate();
	}
}
