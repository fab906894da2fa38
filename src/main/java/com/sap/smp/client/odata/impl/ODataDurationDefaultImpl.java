/*
 * Holds a duration as separate fields with a sign flag; the setters store values unchecked, so
 * nothing is carried or normalised, e.g. setMinutes(90) stays 90 minutes rather than becoming 1
 * hour 30.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataDuration;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A duration whose fields all start at zero and positive.
 */
public class ODataDurationDefaultImpl implements ODataDuration, Serializable {

	private static final long serialVersionUID = 1L;

	private int years;
	private int months;
	private int days;
	private int hours;
	private int minutes;
	/**
	 * Starts at BigDecimal.ZERO so getSeconds returns a value before any set; setSeconds(null)
	 * makes it null.
	 */
	private BigDecimal seconds = BigDecimal.ZERO;
	/**
	 * The sign is kept apart from the fields, and the setters accept negative ints too, so a
	 * negative flag and a negative field can both be set.
	 */
	private boolean negative;

	@Override
	public int getYears() {
		return years;
	}

	@Override
	public void setYears(final int years) {
		this.years = years;
	}

	@Override
	public int getMonths() {
		return months;
	}

	@Override
	public void setMonths(final int months) {
		this.months = months;
	}

	@Override
	public int getDays() {
		return days;
	}

	@Override
	public void setDays(final int days) {
		this.days = days;
	}

	@Override
	public int getHours() {
		return hours;
	}

	@Override
	public void setHours(final int hours) {
		this.hours = hours;
	}

	@Override
	public int getMinutes() {
		return minutes;
	}

	@Override
	public void setMinutes(final int minutes) {
		this.minutes = minutes;
	}

	@Override
	public BigDecimal getSeconds() {
		return seconds;
	}

	@Override
	public void setSeconds(final BigDecimal seconds) {
		this.seconds = seconds;
	}

	@Override
	public boolean isNegative() {
		return negative;
	}

	@Override
	public void setNegative(final boolean negative) {
		this.negative = negative;
	}
}
