package com.sap.mobile.lib.request;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Holder of the client certificate information of HTTPS connections.
 */
public class HttpsTrustManager {

	private HttpsTrustManager() {
	}

	/**
	 * A client certificate and its private key.
	 */
	public static class HttpsClientCertInfo {

		public final X509Certificate certificate;

		public final PrivateKey privateKey;

		public HttpsClientCertInfo(X509Certificate certificate, PrivateKey privateKey) {
			this.certificate = certificate;
			this.privateKey = privateKey;
		}
	}
}
