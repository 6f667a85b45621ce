/*
 * Validates a certificate path against one trust anchor at a given date, using the platform PKIX
 * validator with revocation checking turned off. It returns a ValidationResultRecord holding
 * either the validator result or an error message.
 */
package com.obnovo.pathbuilder;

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

public class ValidateCertPathsNoRevocation {

	
	public static ValidationResultRecord validate(CertPath certPath,
		    X509Certificate trustCertificate,
			X509Certificate endUserCertificate,
			Date pathDate
			) throws Exception {

		// Vars for validation
		PKIXParameters  pkixParameters = null;
		PKIXCertPathValidatorResult pkixResult = null;
		CertPathValidator certPathValidator = null;
		ValidationResultRecord result = null;
		
		LogHandler logHandler = LogHandler.getInstance();
		
	    // Create set of trust anchors
		Set<TrustAnchor> trustAnchors = new HashSet<>();
	    // Null means the anchor imposes no name constraints on the path.
	    trustAnchors.add(new TrustAnchor(trustCertificate, null));
	    
	    // Specify constraints on end product (ie, endUserCertificate)
	    X509CertSelector targetConstraints = new X509CertSelector();
	    // The path validates only if its target matches this exact certificate.
	    targetConstraints.setCertificate(endUserCertificate);
	    
       	certPathValidator = CertPathValidator.getInstance("PKIX");
        pkixParameters = new PKIXParameters(trustAnchors);
		pkixParameters.setTargetCertConstraints(targetConstraints);
        // Validity periods are checked at pathDate rather than now; a null pathDate means the
        // current time.
        pkixParameters.setDate(pathDate);
        pkixParameters.setRevocationEnabled(false);
        pkixParameters.addCertStore(null);

        // Only validation failures become an error record; any other exception is printed and
        // rethrown to the caller.
        try {
			pkixResult = (PKIXCertPathValidatorResult) certPathValidator.validate(certPath, pkixParameters);
			result = new ValidationResultRecord(pkixResult, null);
		} catch (CertPathValidatorException e) {
			// The bracketed index is the failing certificate's position in the path, or -1 when no
			// single certificate is to blame. For example, "Validation Error: [1] ..." points at
			// the second certificate.
			result = new ValidationResultRecord(null, "Validation Error: ["+e.getIndex()+"] "+e.getMessage());
			logHandler.debug("Validation Error: ["+e.getIndex()+"] "+e.getMessage());
		}
        catch (Exception e) { System.out.println(e.getMessage()); throw e; }

       
     	return result;

	}
}
