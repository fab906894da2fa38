package com.sybase.persistence;

/**
 * Thrown by the data vault classes. The error code tells the cause: 0 cryptography or missing context, 1 the vault
 * exists, 3 the vault is missing or was deleted, 4 an invalid parameter or credentials, 6 a stream error, 7 an insert
 * failed, 8 the vault is locked, 50 to 56 a password that breaks the policy, 57 an expired password, 100 no content
 * provider.
 */
public class DataVaultException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public DataVaultException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public DataVaultException(String message, int errorCode, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public DataVaultException(String message, int errorCode, DataVault.DVPasswordPolicy policy) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * Returns the error code of this exception.
	 * 
	 * @return The error code.
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
