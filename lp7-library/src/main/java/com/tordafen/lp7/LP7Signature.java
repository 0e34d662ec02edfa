package com.tordafen.lp7;

import com.tordafen.lp7.cluster.LP7SignerLocation;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * <p>
 * This is the base interface for all signatures in a tordafen7 file.
 * <br>
 * The digest algorithm used for generating the digital signature is stored as
 * an OID string. Object identifier strings are written in the form:
 * <br>
 * <b>"x.y.z.z.y.x"</b>,
 * <br>
 * e.g. "1.2.2.5", where each number is non-negative and separated by a dot.
 * <br>
 * The optional parameters to the digest algorithm are stored as a byte array containing
 * the ASN.1 encoded data.
 */
public interface LP7Signature extends LP7Visitable
{
	/**
	 * This method returns the signature type.
	 *
	 * @return The signature type specifier.
	 */
	public String getSignatureType();

	/**
	 * This method returns the signature version.
	 *
	 * @return The signature version.
	 */
	public int getSignatureVersion();

	/**
     * <p>
     * This method returns the digest algorithm object identifier.
     *
     * @return The digest algorithm object identifier.
     */
    public String getDigestAlgorithmOID();

    /**
     * <p>
     * This method returns the optional parameters to the digest algorithm in ASN1 format.
     *
     * @return The optional parameters to the digest algorithm or null if not present.
     */
    public byte[] getDigestAlgorithmParams();

    /**
     * <p>
     * This method returns the encryption algorithm object identifier.
     *
     * @return The encryption algorithm object identifier.
     */
    public String getEncryptionAlgorithmOID();

    /**
     * <p>
     * This method returns the optional parameters to the encryption algorithm in ASN1 format.
     *
     * @return The optional parameters to the encryption algorithm or null if not present.
     */
    public byte[] getEncryptionAlgorithmParams();

    /**
     * <p>
     * This method returns the signature bits.
     *
     * @return A byte array holding the encrypted digest.
     */
    public byte[] getEncryptedDigest();

    /**
     * <p>
     * This method returns the signer's X.509 certificate.
     *
     * @return The signer's certificate.
     */
    public X509Certificate getCertificate();

	/**
	 * <p>
	 * This method returns the signer's certificate path
	 * (certificate, other certificates (optional) (not including the root CA certificate)).
	 *
	 * @return The signer's certificate path or <b>null</b> if not available.
	 */
	public Certificate[] getCertificatePath();

    /**
     * <p>
     * This method returns the signing time.
     *
     * The signing time specifies the time when the signature was created as supplied by
     * the signer.
     *
     * @return The signing time if available.
     */
    public Date getSigningTime();

    /**
     * <p>
     * This method returns the signer's location.
     *
     * @return The signer's location, if available.
     */
    public LP7SignerLocation getSignerLocation();

    /**
     * <p>
     * This method returns the index of the signature inside a signature subtree.
     *
     * @return The index of the signature in its subtree.
     */
    public int getSignatureIndex();

    /**
     * <p>
     * This method returns the Time Stamp Token for the signature or null if not available.
     *
     * @return The Time Stamp Token for the signature or null if not available.
     */
    public LP7TimeStampToken getTimeStampToken();

    /**
     * <p>
     * This method returns the transaction signature verification token.
     *
     * @return The transaction signature verification token.
     */
    public LP7TransactionToken getTransactionToken();
}
