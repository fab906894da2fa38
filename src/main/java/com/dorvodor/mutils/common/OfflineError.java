package com.dorvodor.mutils.common;

import java.util.Date;

/**
 * A message with the time it was recorded; ordered by that time, oldest first, undated ones first.
 */
public class OfflineError implements Comparable<OfflineError> {

	private String message;
	private Date dateVal;

	public OfflineError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Date getDateVal() {
		return dateVal;
	}

	public void setDateVal(Date dateVal) {
		this.dateVal = dateVal;
	}

	@Override
	public int compareTo(OfflineError other) {
		long mine = (dateVal == null) ? Long.MIN_VALUE : dateVal.getTime();
		long theirs = (other.dateVal == null) ? Long.MIN_VALUE : other.dateVal.getTime();
		return (mine < theirs) ? -1 : ((mine == theirs) ? 0 : 1);
	}
}
