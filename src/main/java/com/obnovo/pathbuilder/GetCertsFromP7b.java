/*
 * Reads every certificate from a PKCS#7 bundle stream and wraps them in an in-memory Collection
 * CertStore for path building. An empty bundle returns null, which PathBuilder reports as a bundle
 * with no certificates, while read or store errors exit with status 1.
 */
package com.obnovo.pathbuilder;

import java.io.InputStream;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class GetCertsFromP7b {
	public static final CertStore getCerts(InputStream p7bStore) {
		LogHandler logHandler = LogHandler.getInstance();
		logHandler.debug("Getting Certificates from p7c");
		ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();
		CertStore certStore = null;

		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			// generateCertificates accepts a PKCS#7 SignedData bundle as well as a run of plain
			// certificates, and it consumes the stream.
			Collection<? extends Object> c = cf.generateCertificates(p7bStore);

			if (c.isEmpty()) {
				return certStore;
			} else {
				for (Iterator<? extends Object> i = c.iterator(); i.hasNext();) {
					// An X.509 CertificateFactory yields X509Certificate objects, so this cast
					// holds for each element.
					certs.add((X509Certificate) i.next());
				}
			}
		} catch (Exception e) {
			logHandler.severe("Error Reading p7b stream: " + e.getMessage());
			System.exit(1);
		}

		CollectionCertStoreParameters certStoreParameters = new CollectionCertStoreParameters(certs);

		try {
			certStore = CertStore.getInstance("Collection", certStoreParameters);
		} catch (Exception e) {
			logHandler.severe("Error creating certStore from Cert List: " + e.getMessage());
			System.exit(1);
		}
		
		logHandler.debug("Successfully loaded certificates from p7c");

		return certStore;
	}
}
