package com.tordafen.lp7;

import com.tordafen.lp7.cluster.Document;
import com.tordafen.lp7.cluster.LP7ContentFileInformation;
import com.tordafen.lp7.cluster.LP7SignerLocation;
import com.tordafen.lp7.exceptions.LP7Exception;
import com.tordafen.lp7.exceptions.LP7InvalidCertificatePathException;
import com.tordafen.lp7.exceptions.TSPException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

/**
 * Factory for tordafen7 files.
 */
public class LP7DocumentFactory
{
	/**
	 * <p>
	 * This method loads the data in a byte array and creates a LP7Document object.
	 *
	 * @param content
	 * The content of the file.
	 *
	 * @return The LP7Document object.
	 *
	 * @throws NoSuchProviderException
	 *  If the requested key or algorithm is not provided by the cryptographic provider.
	 * @throws com.tordafen.lp7.exceptions.TSPException
	 * If there was an error using the TSP.
	 * @throws com.tordafen.lp7.exceptions.LP7Exception
	 * If there was an error working with the tordafen7 file.
	 */
	public static LP7Document getInstance(final byte [] content)
			throws NoSuchProviderException, TSPException, LP7Exception
	{
		// Parsing is left wholly to Document.load. This method adds no checks and passes the array
		// as given, so exceptions reach the caller unchanged.
		return Document.load(content);
	}

	/**
	 * <p>
	 * This method creates a LP7Document object.
	 *
	 * @param content
	 * A byte array containing content to be sealed in the tordafen7 file.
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
	 * The appellation signer's location or null (if not provided).
	 * @param contentFileInformation
	 * The content file information.
	 * @param tspParams
	 * The <b>Time Stamp Protocol (TSP)</b> parameters, when TSP usage is requested, or null otherwise.
	 *
	 * @return The LP7Document object.
	 *
	 * @throws IOException
	 * If there was a problem processing the content.
	 * @throws SignatureException
	 * If one of the private keys cannot be used to sign the tordafen7 file.
	 * @throws InvalidKeyException
	 * If one of the private keys cannot be used to sign the tordafen7 file.
	 * @throws NoSuchProviderException
	 * If the requested key or algorithm is not provided by the cryptographic provider.
	 * @throws NoSuchAlgorithmException
	 * If the requested algorithm is not supported.
	 * @throws CertificateEncodingException
	 * If one of the certificates cannot be parsed.
	 * @throws com.tordafen.lp7.exceptions.LP7InvalidCertificatePathException
	 * If one of the certificate paths is not valid.
	 * @throws com.tordafen.lp7.exceptions.TSPException
	 * If there was an error using the TSP.
	 * @throws com.tordafen.lp7.exceptions.LP7Exception
	 * If there was an error working with the tordafen7 file.
	 */
	public static LP7Document createInstance(
			byte[] content,
			PrivateKey appellationPrivateKey,
			Certificate[] appellationCertificatePath,
			String[] appellationDigestAlgorithms,
			PrivateKey transactionPrivateKey,
			Certificate[] transactionCertificatePath,
			String[] transactionDigestAlgorithms,
			LP7SignerLocation appellationSignerLocation,
			LP7ContentFileInformation contentFileInformation,
			LP7TimeStampProtocolParams
			tspParams
	)
			throws IOException,
			SignatureException,
			InvalidKeyException,
			NoSuchProviderException,
			NoSuchAlgorithmException,
			CertificateEncodingException,
			TSPException,
			LP7InvalidCertificatePathException,
			LP7Exception
	{
		// The two nulls sit in the provider slots, right after each certificate path. Neighbouring
		// parameters share types (two Certificate[] and two String[]), so a misplaced argument
		// would still compile. Keep this order in step with the provider overload below. Callers
		// of this overload never choose an alternative provider.
		return createInstance(content,
				appellationPrivateKey,
				appellationCertificatePath,
				null,
				appellationDigestAlgorithms,
				transactionPrivateKey,
				transactionCertificatePath,
				null,
				transactionDigestAlgorithms,
				appellationSignerLocation,
				contentFileInformation,
				tspParams);
	}

	/**
	 * <p>
	 * This method creates a LP7Document object.
	 *
	 * @param content
	 * A byte array containing content to be sealed in the tordafen7 file.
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
	 * The appellation signer's location or null (if not provided).
	 * @param contentFileInformation
	 * The content file information.
	 * @param tspParams
	 * The <b>Time Stamp Protocol (TSP)</b> parameters, when TSP usage is requested, or null otherwise.
	 *
	 * @return The LP7Document object.
	 *
	 * @throws IOException
	 * If there was a problem processing the content.
	 * @throws SignatureException
	 * If one of the private keys cannot be used to sign the tordafen7 file.
	 * @throws InvalidKeyException
	 * If one of the private keys cannot be used to sign the tordafen7 file.
	 * @throws NoSuchProviderException
	 * If the requested key or algorithm is not provided by the cryptographic provider.
	 * @throws NoSuchAlgorithmException
	 * If the requested algorithm is not supported.
	 * @throws CertificateEncodingException
	 * If one of the certificates cannot be parsed.
	 * @throws com.tordafen.lp7.exceptions.LP7InvalidCertificatePathException
	 * If one of the certificate paths is not valid.
	 * @throws com.tordafen.lp7.exceptions.TSPException
	 * If there was an error using the TSP.
	 * @throws com.tordafen.lp7.exceptions.LP7Exception
	 * If there was an error working with the tordafen7 file.
	 */
	public static LP7Document createInstance(
			byte[] content,
			PrivateKey appellationPrivateKey,
			Certificate[] appellationCertificatePath,
			Provider appellationSignatureProvider,
			String[] appellationDigestAlgorithms,
			PrivateKey transactionPrivateKey,
			Certificate[] transactionCertificatePath,
			Provider transactionSignatureProvider,
			String[] transactionDigestAlgorithms,
			LP7SignerLocation appellationSignerLocation,
			LP7ContentFileInformation contentFileInformation,
			LP7TimeStampProtocolParams
			tspParams
	)
			throws IOException,
			SignatureException,
			InvalidKeyException,
			NoSuchProviderException,
			NoSuchAlgorithmException,
			CertificateEncodingException,
			TSPException,
			LP7InvalidCertificatePathException,
			LP7Exception
	{
		// Every argument goes to Document.create unchanged and in declared order. This factory
		// adds no validation, so null handling and every declared exception come from there. The
		// appellation and transaction groups mirror each other, so swapping them would still
		// compile but give the keys the wrong roles.
		return Document.create(content,
				appellationPrivateKey,
				appellationCertificatePath,
				appellationSignatureProvider,
				appellationDigestAlgorithms,
				transactionPrivateKey,
				transactionCertificatePath,
				transactionSignatureProvider,
				transactionDigestAlgorithms,
				appellationSignerLocation,
				contentFileInformation,
				tspParams);
	}
}
