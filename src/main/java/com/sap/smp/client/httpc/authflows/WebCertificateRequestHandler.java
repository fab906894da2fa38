package com.sap.smp.client.httpc.authflows;

/**
 * Receives the certificate chosen in a web view, for a certificate request made by the server.
 */
public interface WebCertificateRequestHandler
{
}
