package com.obnovo.pathbuilder;

import java.security.cert.X509Certificate;

public class ValidateCertWithOCSP {
	/**
	 * Returns the same fixed string whatever certificate is passed.
	 */
	public static String  validate(X509Certificate endUserCertificate) {
		// TODO
		
		return "TODO";
	}
}
