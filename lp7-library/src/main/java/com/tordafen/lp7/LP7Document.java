package com.tordafen.lp7;

import com.tordafen.lp7.cluster.LP7SignerLocation;
import com.tordafen.lp7.exceptions.LP7Exception;
import com.tordafen.lp7.exceptions.LP7InvalidCertificatePathException;
import com.tordafen.lp7.exceptions.TSPException;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CRL;
import java.security.cert.Certificate;

/**
 * <p>
 * Base class for all tordafen7 files.
 * Objects of this type represent tordafen7 files.
 * The underlying structure of the file is a signature tree.
 * Each node in that tree represents a signature.
 */
public interface LP7Document
{
    /* The default tordafen7 file extension. */
    public final static String DEFAULT_EXTENSION = "lp7";

    /**
     * <p>
     * This method adds an original signature to the tordafen7 file.
     *
     * @param appellationPrivateKey
     * The private key of the appellation signer.
     * @param appellationCertificatePath
     * The appellation signer's certificate path (certificate, other certificates (optional) (not including the root CA certificate)).
     * @param appellationDigestAlgorithms
     * The digest algorithms used by the appellation signer to compute the digests (OID).
     * @param transactionPrivateKey
     * The private key of the transaction signer.
     * @param transactionCertificatePath
     * The transaction signer's certificate path (certificate, other certificates (optional) (not including the root CA certificate)).
     * @param transactionDigestAlgorithms
     * The digest algorithms used by the transaction signer to compute the digests (OID).
     * @param appellationSignerLocation
     * The appellation signer's location or null if not provided.
     * @param contentType
     * A string representing the type of content in the file (OID) or null if not specified.
     * @param tspParams
     * The <b>Time Stamp Protocol (TSP)</b> parameters, when TSP usage is requested, or null otherwise.
     *
     * @return The root signature tree node.
     *
     * @throws java.security.InvalidKeyException
     * If one of the private keys cannot be used to sign the tordafen7 file.
     * @throws java.security.NoSuchProviderException
     * If the requested key or algorithm is not provided by the cryptographic provider.
     * @throws java.security.NoSuchAlgorithmException
     * If the requested algorithm is not supported.
     * @throws java.security.cert.CertificateEncodingException
     * If one of the certificates cannot be parsed.
     * @throws com.tordafen.lp7.exceptions.LP7InvalidCertificatePathException
     * If one of the certificate paths is not valid.
     * @throws com.tordafen.lp7.exceptions.TSPException
     * If there was an error using the TSP.
     * @throws com.tordafen.lp7.exceptions.LP7Exception
     * If there was an error working with the tordafen7 file.
     */
    public LP7SignatureTreeNode addOriginalSignature(
        PrivateKey appellationPrivateKey,
        Certificate[] appellationCertificatePath,
        String[] appellationDigestAlgorithms,
        PrivateKey transactionPrivateKey,
        Certificate[] transactionCertificatePath,
        String[] transactionDigestAlgorithms,
        LP7SignerLocation appellationSignerLocation,
        String contentType,
        LP7TimeStampProtocolParams tspParams
    )
        throws java.io.IOException,
               java.security.SignatureException,
               java.security.InvalidKeyException,
               java.security.NoSuchProviderException,
               java.security.NoSuchAlgorithmException,
               java.security.cert.CertificateEncodingException,
               TSPException,
               LP7InvalidCertificatePathException,
               LP7Exception;

	/**
	 * <p>
	 * This method adds an original signature to the tordafen7 file.
	 *
	 * @param appellationPrivateKey
	 * The private key of the appellation signer.
	 * @param appellationCertificatePath
	 * The appellation signer's certificate path (certificate, other certificates (optional) (not including the root CA certificate)).
	 * @param appellationSignatureProvider
	 * An alternative provider to use for the appellation signer's digital signature.
	 * @param appellationDigestAlgorithms
	 * The digest algorithms used by the appellation signer to compute the digests (OID).
	 * @param transactionPrivateKey
	 * The private key of the transaction signer.
	 * @param transactionCertificatePath
	 * The transaction signer's certificate path (certificate, other certificates (optional) (not including the root CA certificate)).
	 * @param transactionSignatureProvider
	 * An alternative provider to use for the transaction signer's digital signature.
	 * @param transactionDigestAlgorithms
	 * The digest algorithms used by the transaction signer to compute the digests (OID).
	 * @param appellationSignerLocation
	 * The appellation signer's location or null if not provided.
	 * @param contentType
	 * A string representing the type of content in the file (OID) or null if not specified.
	 * @param tspParams
	 * The <b>Time Stamp Protocol (TSP)</b> parameters, when TSP usage is requested, or null otherwise.
	 *
	 * @return The root signature tree node.
	 *
	 * @throws java.security.InvalidKeyException
	 * If one of the private keys cannot be used to sign the tordafen7 file.
	 * @throws java.security.NoSuchProviderException
	 * If the requested key or algorithm is not provided by the cryptographic provider.
	 * @throws java.security.NoSuchAlgorithmException
	 * If the requested algorithm is not supported.
	 * @throws java.security.cert.CertificateEncodingException
	 * If one of the certificates cannot be parsed.
	 * @throws com.tordafen.lp7.exceptions.LP7InvalidCertificatePathException
	 * If one of the certificate paths is not valid.
	 * @throws com.tordafen.lp7.exceptions.TSPException
	 * If there was an error using the TSP.
	 * @throws com.tordafen.lp7.exceptions.LP7Exception
	 * If there was an error working with the tordafen7 file.
	 */
	public LP7SignatureTreeNode addOriginalSignature(
			PrivateKey appellationPrivateKey,
			Certificate[] appellationCertificatePath,
			Provider appellationSignatureProvider,
			String[] appellationDigestAlgorithms,
			PrivateKey transactionPrivateKey,
			Certificate[] transactionCertificatePath,
			Provider transactionSignatureProvider,
			String[] transactionDigestAlgorithms,
			LP7SignerLocation appellationSignerLocation,
			String contentType,
			LP7TimeStampProtocolParams
			tspParams
	)
			throws java.io.IOException,
			java.security.SignatureException,
			java.security.InvalidKeyException,
			java.security.NoSuchProviderException,
			java.security.NoSuchAlgorithmException,
			java.security.cert.CertificateEncodingException,
			TSPException,
			LP7InvalidCertificatePathException,
			LP7Exception;

	/**
	 * <p>
	 * This method adds a counter signature to the tordafen7 file.
	 *
	 * @param appellationPrivateKey
	 * The private key of the appellation signer.
	 * @param appellationCertificatePath
	 * The appellation signer's certificate path (certificate, other certificates (optional) (not including the root CA certificate)).
	 * @param appellationDigestAlgorithms
	 * The digest algorithms used by the appellation signer to compute the digests (OID).
	 * @param transactionPrivateKey
	 * The private key of the transaction signer.
	 * @param transactionCertificatePath
	 * The transaction signer's certificate path (certificate, other certificates (optional) (not including the root CA certificate)).
	 * @param transactionDigestAlgorithms
	 * The digest algorithms used by the transaction signer to compute the digests (OID).
	 * @param appellationSignerLocation
	 * The appellation signer's location or null if not provided.
	 * @param parentSignature
	 * The parent signature for the new counter signature to add.
	 * @param contentType
	 * A string representing the type of content in the file (OID) or null if not specified.
	 * @param tspParams
	 * The <b>Time Stamp Protocol (TSP)</b> parameters, when TSP usage is requested, or null otherwise.
	 *
	 * @return The counter signature added as a child to the parent signature.
	 *
	 * @throws java.security.InvalidKeyException
	 * If one of the private keys cannot be used to sign the tordafen7 file.
	 * @throws java.security.NoSuchProviderException
	 * If the requested key or algorithm is not provided by the cryptographic provider.
	 * @throws java.security.NoSuchAlgorithmException
	 * If the requested algorithm is not supported.
	 * @throws java.security.cert.CertificateEncodingException
	 * If one of the certificates cannot be parsed.
	 * @throws com.tordafen.lp7.exceptions.LP7InvalidCertificatePathException
	 * If one of the certificate paths is not valid.
	 * @throws com.tordafen.lp7.exceptions.TSPException
	 * If there was an error using the TSP.
	 * @throws com.tordafen.lp7.exceptions.LP7Exception
	 * If there was an error working with the tordafen7 file.
	 */
	public LP7SignatureTreeNode addCounterSignature(
			PrivateKey appellationPrivateKey,
			Certificate[] appellationCertificatePath,
			String[] appellationDigestAlgorithms,
			PrivateKey transactionPrivateKey,
			Certificate[] transactionCertificatePath,
			String[] transactionDigestAlgorithms,
			LP7SignerLocation appellationSignerLocation,
			LP7SignatureTreeNode parentSignature,
			String contentType,
			LP7TimeStampProtocolParams
			tspParams
	)
			throws java.io.IOException,
			java.security.SignatureException,
			java.security.InvalidKeyException,
			java.security.NoSuchProviderException,
			java.security.NoSuchAlgorithmException,
			java.security.cert.CertificateEncodingException,
			TSPException,
			LP7InvalidCertificatePathException,
			LP7Exception;

	/**
	 * <p>
	 * This method adds a counter signature to the tordafen7 file.
	 *
	 * @param appellationPrivateKey
	 * The private key of the appellation signer.
	 * @param appellationCertificatePath
	 * The appellation signer's certificate path (certificate, other certificates (optional) (not including the root CA certificate)).
	 * @param appellationSignatureProvider
	 * An alternative provider to use for the appellation signer's digital signature.
	 * @param appellationDigestAlgorithms
	 * The digest algorithms used by the appellation signer to compute the digests (OID).
	 * @param transactionPrivateKey
	 * The private key of the transaction signer.
	 * @param transactionCertificatePath
	 * The transaction signer's certificate path (certificate, other certificates (optional) (not including the root CA certificate)).
	 * @param transactionSignatureProvider
	 * An alternative provider to use for the transaction signer's digital signature.
	 * @param transactionDigestAlgorithms
	 * The digest algorithms used by the transaction signer to compute the digests (OID).
	 * @param appellationSignerLocation
	 * The appellation signer's location or null if not provided.
	 * @param parentSignature
	 * The parent signature for the new counter signature to add.
	 * @param contentType
	 * A string representing the type of content in the file (OID) or null if not specified.
	 * @param tspParams
	 * The <b>Time Stamp Protocol (TSP)</b> parameters, when TSP usage is requested, or null otherwise.
	 *
	 * @return The counter signature added as a child to the parent signature.
	 *
	 * @throws java.security.InvalidKeyException
	 * If one of the private keys cannot be used to sign the tordafen7 file.
	 * @throws java.security.NoSuchProviderException
	 * If the requested key or algorithm is not provided by the cryptographic provider.
	 * @throws java.security.NoSuchAlgorithmException
	 * If the requested algorithm is not supported.
	 * @throws java.security.cert.CertificateEncodingException
	 * If one of the certificates cannot be parsed.
	 * @throws com.tordafen.lp7.exceptions.LP7InvalidCertificatePathException
	 * If one of the certificate paths is not valid.
	 * @throws com.tordafen.lp7.exceptions.TSPException
	 * If there was an error using the TSP.
	 * @throws com.tordafen.lp7.exceptions.LP7Exception
	 * If there was an error working with the tordafen7 file.
	 */
	public LP7SignatureTreeNode addCounterSignature(
			PrivateKey appellationPrivateKey,
			Certificate[] appellationCertificatePath,
			Provider appellationSignatureProvider,
			String[] appellationDigestAlgorithms,
			PrivateKey transactionPrivateKey,
			Certificate[] transactionCertificatePath,
			Provider transactionSignatureProvider,
			String[] transactionDigestAlgorithms,
			LP7SignerLocation appellationSignerLocation,
			LP7SignatureTreeNode parentSignature,
			String contentType,
			LP7TimeStampProtocolParams
			tspParams
	)
			throws java.io.IOException,
			java.security.SignatureException,
			java.security.InvalidKeyException,
			java.security.NoSuchProviderException,
			java.security.NoSuchAlgorithmException,
			java.security.cert.CertificateEncodingException,
			TSPException,
			LP7InvalidCertificatePathException,
			LP7Exception;

    /**
     * <p>
     * This method verifies each signature in the tordafen7 file.
     *
     * @throws java.security.NoSuchProviderException
     * If one of the encryption algorithms cannot be accessed.
     * @throws java.security.NoSuchAlgorithmException
     * If one of the encryption algorithms is unknown.
     * @throws com.tordafen.lp7.exceptions.TSPException
     * If there was an error using the TSP.
     * @throws com.tordafen.lp7.exceptions.LP7Exception
     * If there was an error working with the tordafen7 file.
     */
    public void verify()
        throws NoSuchProviderException,
               NoSuchAlgorithmException,
               TSPException,
               LP7Exception;

    /**
     * <p>
     * This method returns the DER representation of the ASN1 structure for the tordafen7 file.
     *
     * @return A byte array holding the full tordafen7 file in ASN1 DER format.
     *
     * @throws java.io.IOException
     * If there was a problem encoding the ASN1 DER of the tordafen7 file.
     * @throws java.security.NoSuchAlgorithmException
     * If the digest algorithm to check is not known.
     * @throws java.security.NoSuchProviderException
     * If the encryption algorithm to check is not known.
     * @throws com.tordafen.lp7.exceptions.LP7Exception
     * If there was an error working with the tordafen7 file.
     */
    public byte[] getEncoded()
        throws java.io.IOException,
               java.security.NoSuchAlgorithmException,
               java.security.NoSuchProviderException,
               LP7Exception;

    /**
     * <p>
     * This method returns the content stored in the file.
     *
     * @return The content stored in the document.
     *
     * @throws com.tordafen.lp7.exceptions.LP7Exception
     * If there was an error working with the tordafen7 file.
     */
    public byte[] getSignedContent()
        throws LP7Exception;

    /**
     * <p>
     * This method returns the OID of the type of the content stored in the file.
     *
     * @return The OID of the content stored in the document.
     */
    public String getSignedContentTypeOID();

    /**
     * <p>
     * This method returns the root signature.
     *
     * @return The root signature.
     */
    public LP7SignatureTreeNode getRootSignature();

	/**
	 * <p>
	 * This method returns the appellation signature object embedded in the file.
	 *
	 * @return The appellation signature object.
	 */
	public LP7AppellationSignature getAppellationSignature();

	/**
     * <p>
     * This method returns an array containing all certificates included in the tordafen7 file.
     *
     * @return An array of all appellation signer and transaction signer certificates found in the tordafen7 file.
     */
    public Certificate[] getCertificates();

	/**
	 * <p>
	 * This method returns an array containing all CRLs included in the tordafen7 file.
	 *
	 * @return An array of CRLs included in the tordafen7 file or <b>null</b> if not available.
	 */
	public CRL [] getCRLs();
}
