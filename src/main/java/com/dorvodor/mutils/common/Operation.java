package com.dorvodor.mutils.common;

/**
 * The operations whose outcome reaches a {@link UIListener}, each with its numeric value.
 */
public enum Operation {
	UploadFileLogs(1);

	private final int value;

	Operation(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
