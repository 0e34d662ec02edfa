package com.tordafen.lp7;

import com.tordafen.lp7.cluster.LP7SignerLocation;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * <p>
 * The LP7TransactionToken interface specifies an object representing
 * all of the information available in a Transaction Signature Verification Token.
 */
public interface LP7TransactionToken
{
	/**
	 * <p>
	 * This method returns the TSVS's policy under which the token has been created.
	 *
	 * @return The OID of the TSVS's policy.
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
	 * This method returns the TSVS's certificate path
	 * (certificate, other certificates (optional) (not including the root CA certificate)).
	 *
	 * @return The signer's certificate path or <b>null</b> if not available.
	 */
	public Certificate[] getCertificatePath();

	/**
	 * <p>
	 * This method returns the time corresponding to the instant at which the pertaining signed document should be
	 * ---or was effectively--- signed according to the TSVS.
	 *
	 * @return The signing time.
	 */
	public Date getSigningTime();

	/**
	 * <p>
	 * This method returns the signer's location.
	 *
	 * @return The signer's location, if available.
	 */
	public LP7SignerLocation getSignerLocation();
}
