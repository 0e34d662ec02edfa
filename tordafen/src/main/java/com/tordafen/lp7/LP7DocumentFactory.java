package com.tordafen.lp7;

import com.tordafen.cert.LP7InvalidCertificatePathException;
import com.tordafen.lp7.cluster.Document;
import com.tordafen.lp7.cluster.LP7ContentFileInformation;
import com.tordafen.lp7.cluster.LP7SignerLocation;
import com.tordafen.lp7.exceptions.LP7Exception;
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
 * Static entry points only. Both loading and creation are handed to Document, so this class adds
 * no state or checks of its own.
 */
public class LP7DocumentFactory {

	/**
	 * Loads LP7 document.
	 * 
	 * @param content
	 *            - LP7 document.
	 * @return LP7 document.
	 * @throws NoSuchProviderException
	 * @throws TSPException
	 * @throws LP7Exception 
	 */
	public static LP7Document getInstance(byte[] content)
			throws NoSuchProviderException, TSPException, LP7Exception {
		// content must be a whole encoded LP7 document. Parse errors reach the caller as
		// LP7Exception or TSPException.
		return Document.load(content);
	}

	/**
	 * Creates LP7 document.
	 * 
	 * @param fileContent
	 *            - Content of input file
	 * @param appellationPrivateKey
	 * @param appellationCertificatePath
	 * @param appellationDigestAlgorithms
	 * @param transactionPrivateKey
	 * @param transactionCertificatePath
	 * @param transactionDigestAlgorithms
	 * @param appellationSignerLocation
	 * @param contentFileInformation
	 * @param tspParams
	 * @return
	 * @throws IOException
	 * @throws SignatureException
	 * @throws InvalidKeyException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateEncodingException
	 * @throws TSPException
	 * @throws LP7InvalidCertificatePathException 
	 * @throws LP7Exception 
	 * @see LP7ContentFileInformation
	 */
	public static LP7Document createInstance(byte[] fileContent, 
											PrivateKey appellationPrivateKey,
											Certificate[] appellationCertificatePath,
											String[] appellationDigestAlgorithms,
											PrivateKey transactionPrivateKey,
											Certificate[] transactionCertificatePath,
											String[] transactionDigestAlgorithms,
											LP7SignerLocation appellationSignerLocation,
											LP7ContentFileInformation contentFileInformation,
											LP7TimeStampProtocolParams tspParams) 
										throws IOException, 
												SignatureException,
												InvalidKeyException, 
												NoSuchProviderException,
												NoSuchAlgorithmException, 
												CertificateEncodingException,
												TSPException,
												LP7InvalidCertificatePathException, LP7Exception {
		
		// Passes null for both providers, which the longer overload documents as selecting the
		// default provider.
		return LP7DocumentFactory.createInstance(fileContent,
				appellationPrivateKey, 
				appellationCertificatePath, 
				null, appellationDigestAlgorithms,
				transactionPrivateKey, 
				transactionCertificatePath, 
				null, transactionDigestAlgorithms,
				appellationSignerLocation, 
				contentFileInformation, 
				tspParams);
	}

	/**
	 * Creates LP7 document
	 * 
	 * @param fileContent
	 * @param appellationPrivateKey
	 * @param appellationCertificatePath
	 * @param appellationSignatureProvider
	 *            - Signature provider for appellation certificate. If null
	 *            default provider is used.
	 * @param appellationDigestAlgorithms
	 * @param transactionPrivateKey
	 * @param transactionCertificatePath
	 * @param transactionSignatureProvider
	 *            - Signature provider for transaction certificate. If null
	 *            default provider is used.
	 * @param transactionDigestAlgorithms
	 * @param appellationSignerLocation
	 * @param contentFileInformation
	 * @param tspParams
	 * @return
	 * @throws IOException
	 * @throws SignatureException
	 * @throws InvalidKeyException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateEncodingException
	 * @throws TSPException
	 * @throws LP7InvalidCertificatePathException 
	 * @throws LP7Exception 
	 * @see LP7ContentFileInformation
	 */
	public static LP7Document createInstance(byte[] fileContent, 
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
											 LP7TimeStampProtocolParams tspParams) 
											throws IOException,
											 		SignatureException, 
											 		InvalidKeyException, 
											 		NoSuchProviderException, 
											 		NoSuchAlgorithmException,
											 		CertificateEncodingException, 
											 		TSPException, 
											 		LP7InvalidCertificatePathException, 
											 		LP7Exception {
		
		// The appellation and transaction arguments have matching types, so swapping the two
		// groups still compiles and signs with the wrong keys.
		return Document.create(fileContent,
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
