package com.sap.maf.tools.logon.logonui.api;

/**
 * A {@link CertificateProvider} failed, with its error code.
 */
public class CertificateProviderException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public CertificateProviderException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
