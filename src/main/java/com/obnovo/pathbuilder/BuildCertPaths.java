/*
 * Builds a certification path from the end-entity certificate to the one given anchor, taking
 * intermediates from the supplied CertStore and judging validity at pathDate rather than now.
 * Revocation is switched off here and is checked afterwards by PathBuilder's separate validation
 * runs. Each failing step logs its message at debug level and rethrows, so the caller decides how
 * a build failure is reported.
 */
package com.obnovo.pathbuilder;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

public class BuildCertPaths {
	public static CertPath buildPath(X509Certificate eeCert, X509Certificate anchor, CertStore intermediates, Date pathDate) throws Exception {
		PKIXBuilderParameters builderParameters = null;
		CertPathBuilder pathBuilder = null;
		PKIXCertPathBuilderResult certPathBuilderResult = null;
		
		LogHandler logHandler = LogHandler.getInstance();
		
		// Get a PKIX CertPathBuilder
		try {
			pathBuilder = CertPathBuilder.getInstance("PKIX");
		} catch(Exception e) {
			logHandler.debug("Error getting PathBuilder instance " + e.getMessage());
			throw e;
		}
		
		// Set the trust anchor for the root store
		TrustAnchor trustAnchor = new TrustAnchor(anchor, null);
		
		// Set the selector to indicate in the CertPathParameters
		// the endpoint certificate.
		X509CertSelector eeCertSelector = new X509CertSelector();
		// Matching on the whole certificate pins the path's target to exactly eeCert, not to any
		// certificate that merely shares its subject.
		eeCertSelector.setCertificate(eeCert);
		
		// Build parameters, add the trust anchor, the end-entity
		// certificate, and a cert store containing intermediate certificates.
		
		try {
			builderParameters = new PKIXBuilderParameters(Collections.singleton(trustAnchor), eeCertSelector);
			builderParameters.addCertStore(intermediates);
			// With a shifted date, a chain whose certificates are expired or not yet valid today
			// can still be built.
			builderParameters.setDate(pathDate);
			builderParameters.setRevocationEnabled(false);
		} catch(InvalidAlgorithmParameterException e) {
			logHandler.debug("Error thrown when setting PKIXBuilderParameters: " + e.getMessage());
			throw e;
		}
		
		// Build certification path
		try {
			certPathBuilderResult = (PKIXCertPathBuilderResult) pathBuilder.build(builderParameters);
		} catch(CertPathBuilderException | InvalidAlgorithmParameterException e) {
			logHandler.debug("Error constructing PathBuilder Result: " + e.getMessage());
			throw e;
		}
		
		// The PKIX path runs from the target toward the anchor and does not contain the anchor
		// itself, which is why the long report appends the anchor as its last entry.
		return certPathBuilderResult.getCertPath();
	}
}
