package com.tordafen.lp7;

import com.tordafen.cert.LP7InvalidCertificatePathException;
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
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

/**
 * A signed LP7 document. Each signature pairs an appellation signer and a transaction signer, each
 * with its own key, certificate path and digest algorithms. Counter signatures attach to an
 * existing LP7SignatureTreeNode. Path problems are reported as LP7InvalidCertificatePathException,
 * the type CertUtil.verifyCertificatePath throws when a path does not chain up to a self-signed
 * root.
 */
public interface LP7Document {
	
	/**
	 * File extension for LP7 documents, written without the leading dot.
	 */
	public static final String DEFAULT_EXTENSION = "lp7";
	
	/**
	 * Adds new original signature
	 * @param appellationPrivateKey
	 * @param appellationCertificatePath
	 * @param appellationDigestAlgorithms
	 * @param transactionPrivateKey
	 * @param transactionCertificatePath
	 * @param transactionDigestAlgorithms
	 * @param appellationSignerLocation
	 * @param contentType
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
	 */
	public LP7SignatureTreeNode addOriginalSignature(	PrivateKey appellationPrivateKey, 
														Certificate[] appellationCertificatePath, 
														String[] appellationDigestAlgorithms, 
														PrivateKey transactionPrivateKey, 
														Certificate[] transactionCertificatePath, 
														String[] transactionDigestAlgorithms, 
														LP7SignerLocation appellationSignerLocation, 
														String contentType, 
														LP7TimeStampProtocolParams tspParams) throws IOException, SignatureException, InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException, CertificateEncodingException, TSPException, LP7InvalidCertificatePathException, LP7Exception;
	
	/**
	 * Adds new original signature
	 * 
	 * @param appellationPrivateKey
	 * @param appellationCertificatePath
	 * @param appellationSignatureProvider - Provedor de firma para certificado de persona física. Si este parametro es null, se usa el provedor por defecto.
	 * @param appellationDigestAlgorithms
	 * @param transactionPrivateKey
	 * @param transactionCertificatePath
	 * @param transactionSignatureProvider - Provedor de firma para certificado de transaccion. Si este parametro es null, se usa el provedor por defecto.
	 * @param transactionDigestAlgorithms
	 * @param appellationSignerLocation
	 * @param contentType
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
	 */
	public LP7SignatureTreeNode addOriginalSignature(	PrivateKey appellationPrivateKey, 
														Certificate[] appellationCertificatePath, 
														Provider appellationSignatureProvider,
														String[] appellationDigestAlgorithms, 
														PrivateKey transactionPrivateKey, 
														Certificate[] transactionCertificatePath, 
														Provider transactionSignatureProvider,
														String[] transactionDigestAlgorithms, 
														LP7SignerLocation appellationSignerLocation, 
														String contentType,
														LP7TimeStampProtocolParams tspParams) throws IOException, SignatureException, InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException, CertificateEncodingException, TSPException, LP7InvalidCertificatePathException, LP7Exception;
	
	
	/**
	 * Adds new counter signature over signatureToCounterSign
	 * 
	 * @param appellationPrivateKey
	 * @param appellationCertificatePath
	 * @param appellationDigestAlgorithms
	 * @param transactionPrivateKey
	 * @param transactionCertificatePath
	 * @param transactionDigestAlgorithms
	 * @param appellationSignerLocation
	 * @param signatureToCounterSign
	 * @param contentType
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
	 */
	public LP7SignatureTreeNode addCounterSignature(	PrivateKey appellationPrivateKey, 
															Certificate[] appellationCertificatePath, 
															String[] appellationDigestAlgorithms, 
															PrivateKey transactionPrivateKey, 
															Certificate[] transactionCertificatePath, 
															String[] transactionDigestAlgorithms, 
															LP7SignerLocation appellationSignerLocation, 
															LP7SignatureTreeNode signatureToCounterSign,
															String contentType,
															LP7TimeStampProtocolParams tspParams) throws IOException, SignatureException, InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException, CertificateEncodingException, TSPException, LP7InvalidCertificatePathException, LP7Exception;
	
	
	/**
	 * Adds new counter signature over signatureToCounterSign
	 * 
	 * @param appellationPrivateKey
	 * @param appellationCertificatePath
	 * @param appellationSignatureProvider - Provedor de firma para certificado de persona física. Si este parametro es null, se usa el provedor por defecto.
	 * @param appellationDigestAlgorithms
	 * @param transactionPrivateKey
	 * @param transactionCertificatePath
	 * @param transactionSignatureProvider - Provedor de firma para certificado de transaccion. Si este parametro es null, se usa el provedor por defecto.
	 * @param transactionDigestAlgorithms
	 * @param appellationSignerLocation
	 * @param signatureToCounterSign
	 * @param contentType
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
	 */
	public LP7SignatureTreeNode addCounterSignature(	PrivateKey appellationPrivateKey, 
														Certificate[] appellationCertificatePath, 
														Provider appellationSignatureProvider,
														String[] appellationDigestAlgorithms, 
														PrivateKey transactionPrivateKey, 
														Certificate[] transactionCertificatePath, 
														Provider transactionSignatureProvider,
														String[] transactionDigestAlgorithms, 
														LP7SignerLocation appellationSignerLocation, 
														LP7SignatureTreeNode signatureToCounterSign,
														String contentType,
														LP7TimeStampProtocolParams tspParams) throws IOException, SignatureException, InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException, CertificateEncodingException, TSPException, LP7InvalidCertificatePathException, LP7Exception;
	
	/**
	 * Check signature
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 * @throws TSPException 
	 * @throws LP7Exception 
	 */
	public void verify() throws NoSuchProviderException, NoSuchAlgorithmException, TSPException, LP7Exception;
	
	/**
	 * Returns LP7 encoded object
	 * @return
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws LP7Exception 
	 */
	public byte[] getEncoded() throws IOException, NoSuchAlgorithmException, NoSuchProviderException, LP7Exception;
	
	/**
	 * Returns signed content
	 * @return
	 * @throws LP7Exception 
	 */
	public byte[] getSignedContent() throws LP7Exception;
	
	/**
	 * Returns signed content object identifier. Null if no OID is set.
	 * @return
	 */
	public String getSignedContentTypeOID();
	
	/**
	 * Top of the signature tree; counter signatures hang below the node they sign.
	 */
	public LP7SignatureTreeNode getRootSignature();
	
	/**
	 * The appellation part of the document's signature, separate from the tree nodes.
	 */
	public LP7AppellationSignature getAppellationSignature();
	
	/**
	 * Certificates carried by the document, with no order or deduplication promised here.
	 */
	public Certificate[] getCertificates();
	
	/**
	 * CRLs carried by the document, exposed as the generic java.security.cert.CRL type.
	 */
	public CRL[] getCRLs();
}
