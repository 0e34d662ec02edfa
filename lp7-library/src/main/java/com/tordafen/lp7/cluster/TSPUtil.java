package com.tordafen.lp7.cluster;

import com.tordafen.lp7.exceptions.TSPValidationException;

import java.security.cert.X509Certificate;

/**
 * Checks that a certificate is fit for a time-stamping authority.
 */
class TSPUtil {
	/**
	 * Refuses a certificate that is not v3 or whose extended key usage is not critical and
	 * timeStamping alone.
	 */
	static void validateCertificate (X509Certificate certificate) throws TSPValidationException {
		try {
			org.bouncycastle.tsp.TSPUtil.validateCertificate (certificate);
		} catch (org.bouncycastle.tsp.TSPValidationException exception) {
			throw new TSPValidationException (exception.getMessage());
		}
	}
}
