/*
 * Parses one certificate from the stream with an X.509 CertificateFactory; parse failures surface
 * as CertificateException, and the caller closes the stream.
 */
package com.obnovo.pathbuilder;

import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class LoadCert {
	public static X509Certificate load(InputStream certStream) throws CertificateException {
		X509Certificate cert = null;
		CertificateFactory cf = null;
		cf = CertificateFactory.getInstance("X.509");
		
		cert = (X509Certificate) cf.generateCertificate(certStream);
		
		return cert;
	}
}
