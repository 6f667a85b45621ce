/*
 * Validates an already built path against the single anchor at pathDate, with revocation checking
 * on and CRL distribution point fetching enabled. It wraps either the PKIX result or the failure
 * text in a ValidationResultRecord. Any other error is logged at debug level and null is returned,
 * which PathBuilder and the report treat as no result.
 */
package com.obnovo.pathbuilder;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class ValidateCertPathsCRLOnly {
	public static ValidationResultRecord validate(CertPath path, X509Certificate anchor, X509Certificate eeCertificate, Date pathDate) {
		PKIXParameters parameters = null;
		ValidationResultRecord result = null;
		CertPathValidator validator = null;
		LogHandler logHandler = LogHandler.getInstance();
		
		// Enable use of Certificate Revocation List Distribution Points
		System.setProperty("com.sun.security.enableCRLDP", "true");
		
		// Add anchor to set
		Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
		anchors.add(new TrustAnchor(anchor, null));
		
		// Set up a certSelector
		X509CertSelector certSelector = new X509CertSelector();
		certSelector.setCertificate(eeCertificate);
		
		// Create a CertPathValidator
		try {
			validator = CertPathValidator.getInstance("PKIX");
		} catch(Exception e) {
			logHandler.log(e.getMessage());
		}
		
		// Set the parameters for the CertPathValidator and validate
		try {
			parameters = new PKIXParameters(anchors);
			parameters.setTargetCertConstraints(certSelector);
			// Revocation uses the provider's default PKIX checker. The enableCRLDP system property
			// set above is JVM-wide and stays set for later validations.
			parameters.setRevocationEnabled(true);
			parameters.addCertStore(null);
			// pathDate replaces the current time for validity checks, matching the date the path
			// was built at.
			parameters.setDate(pathDate);
		} catch(InvalidAlgorithmParameterException e1) {
			logHandler.log(e1.getMessage());
		}
				
		try {
			PKIXCertPathValidatorResult validationResult = (PKIXCertPathValidatorResult) validator.validate(path, parameters);
			result = new ValidationResultRecord(validationResult, null);			
		} catch(CertPathValidatorException e) {
			// getIndex is the position in the path of the failing certificate, counting from the
			// target at 0, or -1 when no single certificate is to blame.
			result = new ValidationResultRecord(null, "Validation Error: [" + e.getIndex() + "] " + e.getMessage());
			logHandler.debug("Validation Error: [" + e.getIndex() + "] " + e.getMessage());
		} catch(Exception e) {
			logHandler.debug(e.getMessage());
		}
		
		return result;		
	}
}
