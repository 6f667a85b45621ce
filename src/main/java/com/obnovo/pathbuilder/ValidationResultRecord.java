package com.obnovo.pathbuilder;

import java.security.cert.PKIXCertPathValidatorResult;

/**
 * Record to capture results from certificate path validation.
* The result comprises:
 * result PKIXCertPathValidatorResult result from certificate path validation
 * error <String> <p>Description of any errors found during the validation process
 *
 */
public record ValidationResultRecord (PKIXCertPathValidatorResult result, String error)  
{

	/**
	 * True exactly when validation produced no PKIX result; error then carries the message.
	 */
	public boolean noResult() {
		if (result == null) return true;
		return false;
	}
}
