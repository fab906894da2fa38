package com.sap.maf.tools.logon.logonui.api;

import javax.net.ssl.X509KeyManager;

/**
* Supplies, stores and deletes client certificates for the logon.
* An instance of CertificateProviderListener is passed to
* {@link #getCertificate(CertificateProviderListener)} and
* notifies the library on success or failure.
* 
* @deprecated
* 
*/
@Deprecated
public interface CertificateProvider {

	/**
	 * Returns an X509KeyManager that can be used to authenticate a client
	 * @return A X509KeyManager that contains the given certificate information
	 * @throws CertificateProviderException is thrown if the operation fails
	 * @deprecated
	 */
	public X509KeyManager getStoredCertificate() throws CertificateProviderException;
	
	/**
	 * Deletes the certificate from the SecureStore, 
	 * @throws CertificateProviderException is thrown if the operation fails
	 * @deprecated
	 */
	public void deleteStoredCertificate() throws CertificateProviderException;
	
	/**
	 * Interprets the onboarding data and return an X.509 public key 
	 * certificate and an associated PKCS#8 encoded keystore via the callback
	 * passed as a parameter
	 * @param callback callback to the LogonUI / MAF library to signalize completion of the operation
	 * @deprecated
	 */
	public void getCertificate(CertificateProviderListener callback);
}
