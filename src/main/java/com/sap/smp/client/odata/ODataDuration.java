package com.sap.smp.client.odata;

import java.math.BigDecimal;

/**
 * A duration: years and months, or days, hours, minutes and seconds, with a sign.
 */
public interface ODataDuration {

	int getYears();

	void setYears(int years);

	int getMonths();

	void setMonths(int months);

	int getDays();

	void setDays(int days);

	int getHours();

	void setHours(int hours);

	int getMinutes();

	void setMinutes(int minutes);

	BigDecimal getSeconds();

	void setSeconds(BigDecimal seconds);

	boolean isNegative();

	void setNegative(boolean negative);
}
