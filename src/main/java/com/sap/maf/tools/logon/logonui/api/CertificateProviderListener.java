package com.sap.maf.tools.logon.logonui.api;

import javax.net.ssl.X509KeyManager;

/**
 * Hears whether a {@link CertificateProvider} got the client certificate.
 */
public interface CertificateProviderListener {

	public void onGetCertificateSuccess(X509KeyManager keyManager);

	public void onGetCertificateFailure(int errorCode, String errorMessage);
}
