package com.tordafen.lp7;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * <p>
 * The LP7TimeStampToken interface specifies an object representing
 * all of the information available in a TimeStamp Token.
 */
public interface LP7TimeStampToken
{
	/**
	 * <p>
	 * This method returns the time at which the time-stamp token has been created
	 * by the TSA.
	 *
	 * @return The generation time of the time stamp token.
	 */
	public Date getGenTime();

	/**
	 * <p>
	 * This method returns the TSA's policy under which the token has been created.
	 *
	 * @return The OID of the TSA's policy.
	 */
	public String getPolicy();

	/**
	 * <p>
	 * This method returns the signer's X.509 certificate that has been used to sign the token.
	 *
	 * @return The signer's certificate that has been used to sign the token.
	 */
	public X509Certificate getCertificate();

	/**
	 * <p>
	 * This method returns the TSA's certificate path
	 * (certificate, other certificates (optional) (not including the root CA certificate)).
	 *
	 * @return The signer's certificate path or <b>null</b> if not available.
	 */
	public Certificate[] getCertificatePath();
}
