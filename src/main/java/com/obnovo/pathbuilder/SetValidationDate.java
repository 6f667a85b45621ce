/*
 * Returns one day before the certificate's notAfter, for checking a certificate that is not valid
 * now.
 */
package com.obnovo.pathbuilder;

import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

public class SetValidationDate {
	public static Date setDate(X509Certificate certificate) {
		LogHandler logHandler = LogHandler.getInstance();
		Date pathDate = new Date();
		Calendar shiftDate = Calendar.getInstance();
		Date notAfter = certificate.getNotAfter();
		logHandler.debug("Expiration Date: " + notAfter);
		shiftDate.setTime(notAfter);
		// This keeps the time of day: a notAfter at 14:00 gives 14:00 on the previous day.
		shiftDate.add(Calendar.DAY_OF_WEEK, -1);
		
		pathDate = shiftDate.getTime();
		logHandler.log("Setting Path build/validation date to " + pathDate);
		return pathDate;
	}
}
