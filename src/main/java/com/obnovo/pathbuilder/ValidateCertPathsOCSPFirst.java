/*
 * Validates a certificate path against one trust anchor at a given date, with PKIX revocation
 * checking enabled and the OCSP security property switched on. It returns a ValidationResultRecord
 * holding either the validator result or an error message, and it never throws.
 */
package com.obnovo.pathbuilder;

import java.security.InvalidAlgorithmParameterException;
import java.security.Security;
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

public class ValidateCertPathsOCSPFirst {
	
	public static ValidationResultRecord validate(CertPath certPath,
		    X509Certificate trustCertificate,
			X509Certificate endUserCertificate,
			Date pathDate
					) {

		// Vars for validation
		PKIXParameters  pkixParameters = null;
		CertPathValidator certPathValidator = null;
		ValidationResultRecord result = null;
		LogHandler logHandler = LogHandler.getInstance();
		
		// Enable OCSP
		Security.setProperty("ocsp.enable", "true");
		
	    // Create set of trust anchors
		Set<TrustAnchor> trustAnchors = new HashSet<>();
	    trustAnchors.add(new TrustAnchor(trustCertificate, null));
	    
	    // Specify constraints on end product (ie, endUserCertificate)
	    X509CertSelector targetConstraints = new X509CertSelector();
	    targetConstraints.setCertificate(endUserCertificate);
	    
       	// If no PKIX validator can be obtained, the failure is only logged. The later validate
       	// call on the null validator then fails and is caught by the general handler below.
       	try { 
       		certPathValidator = CertPathValidator.getInstance("PKIX"); 
       	}
        catch(Exception e) { 
        	logHandler.log(e.getMessage());
        }

        try 
        { 
            pkixParameters = new PKIXParameters(trustAnchors);
    		pkixParameters.setTargetCertConstraints(targetConstraints);
            // Revocation status is checked for each certificate in the path. OCSP use relies on
            // the security property set above, which is process-wide and stays set for later
            // validations.
            pkixParameters.setRevocationEnabled(true);
    		// Validity is checked at pathDate; null means the current time.
    		pkixParameters.setDate(pathDate);
 			pkixParameters.addCertStore(null);
		} catch (InvalidAlgorithmParameterException e1) {
			e1.printStackTrace();
		}

		// Do the path validation
		try {
			PKIXCertPathValidatorResult pkixResult = (PKIXCertPathValidatorResult) certPathValidator.validate(certPath, pkixParameters);
			result = new ValidationResultRecord(pkixResult, null);
		} catch (CertPathValidatorException e) {
			// The index in brackets is the failing certificate's position in the path, or -1 if
			// none applies.
			result = new ValidationResultRecord(null, "Validation Error: ["+e.getIndex()+"] "+e.getMessage());
			logHandler.debug("Validation Error: ["+e.getIndex()+"] "+e.getMessage());
		}
		catch (Exception e) {
			// Any other exception also becomes an error record, without the index prefix.
			result = new ValidationResultRecord(null, "Validation Error: "+e.getMessage());
			logHandler.debug(e.getMessage());
		}

       
       	return result;
	}

}
