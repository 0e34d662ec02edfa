package com.tordafen.lp7.cluster;

import com.tordafen.lp7.LP7AppellationSignature;
import com.tordafen.lp7.LP7Document;
import com.tordafen.lp7.LP7SignatureTreeNode;
import com.tordafen.lp7.LP7TimeStampProtocolParams;
import com.tordafen.lp7.exceptions.LP7Exception;
import com.tordafen.lp7.exceptions.LP7InvalidCertificatePathException;
import com.tordafen.lp7.exceptions.TSPException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Set;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Parsed or newly built LP7 document: the digest algorithm OIDs, the encapsulated content, the
 * certificate and CRL sets, and the root of the signature tree with its signature count. Instances
 * come from load or create; the constructor is package-private.
 */
public class Document implements LP7Document {

	/** Collection of digest algorithms OID */
	private Set digestAlgorithms;

	/** encapsulated content information */
	private ContentInfo encapContentInfo;

	/** Collection of certificates */
	private Set certificates;

	/** Collection of CRLs */
	private Set crls;

	/** Root node of the signature tree */
	private LP7SignatureTreeNode rootSignature;

	/** Number of signatures in the signature tree */
	private int nbSignatures;

	/**
	 * The sets are stored as given, with no copy, so the caller and this document share them. A
	 * null signatureTree throws NullPointerException here.
	 */
	Document(Set digestAlgorithms, ContentInfo encapContentInfo,
			Set certificates, Set crls, SignatureTree signatureTree) {

		this.digestAlgorithms = digestAlgorithms;

		this.encapContentInfo = encapContentInfo;

		this.certificates = certificates;

		this.crls = crls;

		this.rootSignature = signatureTree.getRootNode();

		// The count is read from the tree once, here. Afterwards it only changes through
		// setNbSignatures.
		this.nbSignatures = signatureTree.getNbSignatures();

	}

	/**
	 * Load a <code>LP7Document</code> from a <code>byte[]</code>.<br>
	 * <br>
	 * The <code>byte[]</code> to be loaded MUST be a valid LP7 document
	 * structure otherwise an <code>Exception</code> will be thrown.
	 * 
	 * @param content
	 *            LP7 document ASN.1 structure
	 * @return loaded <code>LP7Document</code>
	 * @throws NoSuchProviderException
	 * @throws TSPException
	 * @throws LP7Exception
	 */
	public static LP7Document load(byte[] content)
			throws NoSuchProviderException, TSPException, LP7Exception {

		// BouncyCastle is registered before parsing so provider lookups during conversion can find
		// it. Security.addProvider does nothing and returns -1 when a provider of that name is
		// already installed, so repeated loads do not stack providers.
		Security.addProvider(new BouncyCastleProvider());

		// A byte array that is not a valid LP7 structure ends in one of the declared exceptions
		// rather than a partial document.
		return CMStoLP7Converter.convert(new ByteArrayInputStream(content));

	}

	/**
	 * Creates a <code>LP7Document</code> instance.<br>
	 * <br>
	 * 
	 * @param content
	 *            document content to be signed
	 * @param appellationPrivateKey
	 *            appellation private key
	 * @param appellationCertificatePath
	 *            appellation certificate path
	 * @param appellationSignatureProvider
	 *            appellation signature provider
	 * @param appellationDigestAlgorithms
	 *            appellation digest algorithms
	 * @param transactionPrivateKey
	 *            transaction private key
	 * @param transactionCertificatePath
	 *            transaction certificate path
	 * @param transactionSignatureProvider
	 *            transaction signature provider
	 * @param transactionDigestAlgorithms
	 *            transaction digest algorithms
	 * @param appellationSignerLocation
	 *            appellation signer location
	 * @param contentFileInformation
	 *            content file information
	 * @param tspParams
	 *            time stamped parameters
	 * @return an instance of <code>LP7Document</code>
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
	public static LP7Document create(byte[] content,

	PrivateKey appellationPrivateKey, Certificate[] appellationCertificatePath,
			Provider appellationSignatureProvider,
			String[] appellationDigestAlgorithms,

			PrivateKey transactionPrivateKey,
			Certificate[] transactionCertificatePath,
			Provider transactionSignatureProvider,
			String[] transactionDigestAlgorithms,

			LP7SignerLocation appellationSignerLocation,

			LP7ContentFileInformation contentFileInformation,

			LP7TimeStampProtocolParams tspParams)
			throws IOException, SignatureException, InvalidKeyException,
			NoSuchProviderException, NoSuchAlgorithmException,
			CertificateEncodingException, TSPException,
			LP7InvalidCertificatePathException, LP7Exception {

		// Verify preconditions
		assert (content != null && content.length > 0) : "Invalid content parameter";
		// These asserts run only when assertions are enabled with -ea. Otherwise null or empty
		// arguments pass straight to LP7Signatory. The signature providers, contentFileInformation
		// and tspParams are never checked and may be null. A certificate path may be empty.
		assert (appellationPrivateKey != null) : "Invalid appellationPrivateKey parameter";
		assert (appellationCertificatePath != null) : "Invalid appellationCertificatePath parameter";
		assert (appellationDigestAlgorithms != null && appellationDigestAlgorithms.length > 0) : "Invalid appellationDigestAlgorithms parameter";
		assert (transactionPrivateKey != null) : "Invalid transactionPrivateKey parameter";
		assert (transactionCertificatePath != null) : "Invalid transactionCertificatePath parameter";
		assert (transactionDigestAlgorithms != null && transactionDigestAlgorithms.length > 0) : "Invalid transactionDigestAlgorithms parameter";
		assert (appellationSignerLocation != null) : "Invalid appellationSignerLocation parameter";

		// Registered here as well, because create does not go through load.
		Security.addProvider(new BouncyCastleProvider());

		return LP7Signatory.create(content, appellationPrivateKey,
				appellationCertificatePath, appellationSignatureProvider,
				appellationDigestAlgorithms, transactionPrivateKey,
				transactionCertificatePath, transactionSignatureProvider,
				transactionDigestAlgorithms, appellationSignerLocation,
				contentFileInformation, tspParams);

	}

	/**
	 * Add a new original signature to the <code>LP7Document</code> where the
	 * signer is represented by <code>signerPrivateKey</code>,
	 * <code>signerCertificatePath</code> and <code>signerDigestAlgorithms</code>
	 * .<br>
	 * <br>
	 * 
	 * @param signerPrivateKey
	 *            signer private key
	 * @param signerCertificatePath
	 *            signer certificate path
	 * @param signerDigestAlgorithms
	 *            signer digest algorithms
	 * @param transactionPrivateKey
	 *            transaction private key
	 * @param transactionCertificatePath
	 *            transaction certificate path
	 * @param transactionDigestAlgorithms
	 *            transaction digest algorithms
	 * @param signerLocation
	 *            signer location
	 * @param specialMention
	 *            special mention
	 * @param tspParams
	 *            TSP parameters
	 * @return LP7SignatureTreeNode representing the new signer signature added
	 *         to the <code>LP7Document</code>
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
	public LP7SignatureTreeNode addOriginalSignature(
			PrivateKey signerPrivateKey, Certificate[] signerCertificatePath,
			String[] signerDigestAlgorithms,

			PrivateKey transactionPrivateKey,
			Certificate[] transactionCertificatePath,
			String[] transactionDigestAlgorithms,

			LP7SignerLocation signerLocation, String specialMention,

			LP7TimeStampProtocolParams tspParams) throws IOException,
			SignatureException, InvalidKeyException, NoSuchProviderException,
			NoSuchAlgorithmException, CertificateEncodingException,
			TSPException, LP7InvalidCertificatePathException, LP7Exception {

		// Passing null providers hands provider selection to the full overload and LP7Signatory.
		return addOriginalSignature(signerPrivateKey, signerCertificatePath,
				null, signerDigestAlgorithms, transactionPrivateKey,
				transactionCertificatePath, null, transactionDigestAlgorithms,
				signerLocation, specialMention, tspParams);

	}

	/**
	 * Add a new original signature to the <code>LP7Document</code> where the
	 * signer is represented by <code>signerPrivateKey</code>,
	 * <code>signerCertificatePath</code>, <code>signerSignatureProvider</code>
	 * and <code>signerDigestAlgorithms</code>.<br>
	 * <br>
	 * 
	 * @param signerPrivateKey
	 *            signer private key
	 * @param signerCertificatePath
	 *            signer certificate path
	 * @param signerSignatureProvider
	 *            signer signature provider
	 * @param signerDigestAlgorithms
	 *            signer digest algorithms
	 * @param transactionPrivateKey
	 *            transaction private key
	 * @param transactionCertificatePath
	 *            transaction certificate path
	 * @param transactionSignatureProvider
	 *            transaction signature provider
	 * @param transactionDigestAlgorithms
	 *            transaction digest algorithms
	 * @param signerLocation
	 *            signer location
	 * @param specialMention
	 *            special mention
	 * @param tspParams
	 *            TSP parameters
	 * @return LP7SignatureTreeNode representing the new signer signature added
	 *         to the <code>LP7Document</code>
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
	public LP7SignatureTreeNode addOriginalSignature(
			PrivateKey signerPrivateKey, Certificate[] signerCertificatePath,
			Provider signerSignatureProvider, String[] signerDigestAlgorithms,

			PrivateKey transactionPrivateKey,
			Certificate[] transactionCertificatePath,
			Provider transactionSignatureProvider,
			String[] transactionDigestAlgorithms,

			LP7SignerLocation signerLocation, String specialMention,

			LP7TimeStampProtocolParams tspParams) throws IOException,
			SignatureException, InvalidKeyException, NoSuchProviderException,
			NoSuchAlgorithmException, CertificateEncodingException,
			TSPException, LP7InvalidCertificatePathException, LP7Exception {

		// Verify preconditions
		assert (signerPrivateKey != null) : "Invalid signerPrivateKey parameter";
		// Same rule as in create: these checks vanish without -ea. The providers, specialMention
		// and tspParams are not checked, and the shorter overload relies on null providers being
		// accepted.
		assert (signerCertificatePath != null) : "Invalid signerCertificatePath parameter";
		assert (signerDigestAlgorithms != null && signerDigestAlgorithms.length > 0) : "Invalid signerDigestAlgorithms parameter";
		assert (transactionPrivateKey != null) : "Invalid transactionPrivateKey parameter";
		assert (transactionCertificatePath != null) : "Invalid transactionCertificatePath parameter";
		assert (transactionDigestAlgorithms != null && transactionDigestAlgorithms.length > 0) : "Invalid transactionDigestAlgorithms parameter";
		assert (signerLocation != null) : "Invalid signerLocation parameter";

		// This document is passed so the new signature is added to it rather than to a copy.
		return LP7Signatory.addOriginalSignature(this, signerPrivateKey,
				signerCertificatePath, signerSignatureProvider,
				signerDigestAlgorithms, transactionPrivateKey,
				transactionCertificatePath, transactionSignatureProvider,
				transactionDigestAlgorithms, signerLocation, specialMention,
				tspParams);

	}

	/**
	 * Add a new counter signature to the <code>LP7Document</code> where the
	 * signer is represented by <code>signerPrivateKey</code>,
	 * <code>signerCertificatePath</code> and <code>signerDigestAlgorithms</code>
	 * . The counter signature is applied over <code>signature2BSigned</code>
	 * signature.<br>
	 * <br>
	 * 
	 * @param signerPrivateKey
	 *            signer private key
	 * @param signerCertificatePath
	 *            signer certificate path
	 * @param signerDigestAlgorithms
	 *            signer digest algorithms
	 * @param transactionPrivateKey
	 *            transaction private key
	 * @param transactionCertificatePath
	 *            transaction certificate path
	 * @param transactionDigestAlgorithms
	 *            transaction digest algorithms
	 * @param signerLocation
	 *            signer location
	 * @param signature2BSigned
	 *            signature to be counter signed
	 * @param specialMention
	 *            special mention
	 * @param tspParams
	 *            TSP parameters
	 * @return LP7SignatureTreeNode representing the new signer signature added
	 *         to the <code>LP7Document</code>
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
	public LP7SignatureTreeNode addCounterSignature(PrivateKey signerPrivateKey,
			Certificate[] signerCertificatePath, String[] signerDigestAlgorithms,

			PrivateKey transactionPrivateKey,
			Certificate[] transactionCertificatePath,
			String[] transactionDigestAlgorithms,

			LP7SignerLocation signerLocation,
			LP7SignatureTreeNode signature2BSigned,

			String specialMention, LP7TimeStampProtocolParams tspParams)
			throws IOException, SignatureException, InvalidKeyException,
			NoSuchProviderException, NoSuchAlgorithmException,
			CertificateEncodingException, TSPException,
			LP7InvalidCertificatePathException, LP7Exception {

		// Passing null providers hands provider selection to the full overload and LP7Signatory.
		return addCounterSignature(signerPrivateKey, signerCertificatePath,
				null, signerDigestAlgorithms, transactionPrivateKey,
				transactionCertificatePath, null, transactionDigestAlgorithms,
				signerLocation, signature2BSigned, specialMention, tspParams);

	}

	/**
	 * Add a new counter signature to the <code>LP7Document</code> where the
	 * signer is represented by <code>signerPrivateKey</code>,
	 * <code>signerCertificatePath</code>, <code>signerSignatureProvider</code>
	 * and <code>signerDigestAlgorithms</code>. The counter signature is applied
	 * over <code>signature2BSigned</code> signature.
	 * 
	 * @param signerPrivateKey
	 *            signer private key
	 * @param signerCertificatePath
	 *            signer certificate path
	 * @param signerSignatureProvider
	 *            signer signature provider
	 * @param signerDigestAlgorithms
	 *            signer digest algorithms
	 * @param transactionPrivateKey
	 *            transaction private key
	 * @param transactionCertificatePath
	 *            transaction certificate path
	 * @param transactionSignatureProvider
	 *            transaction signature provider
	 * @param transactionDigestAlgorithms
	 *            transaction digest algorithms
	 * @param signerLocation
	 *            signer location
	 * @param signature2BSigned
	 *            signature to be counter signed
	 * @param specialMention
	 *            special mention
	 * @param tspParams
	 *            TSP parameters
	 * @return LP7SignatureTreeNode representing the new signer signature added
	 *         to the <code>LP7Document</code>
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
	public LP7SignatureTreeNode addCounterSignature(PrivateKey signerPrivateKey,
			Certificate[] signerCertificatePath,
			Provider signerSignatureProvider, String[] signerDigestAlgorithms,

			PrivateKey transactionPrivateKey,
			Certificate[] transactionCertificatePath,
			Provider transactionSignatureProvider,
			String[] transactionDigestAlgorithms,

			LP7SignerLocation signerLocation,
			LP7SignatureTreeNode signature2BSigned, String specialMention,
			LP7TimeStampProtocolParams tspParams) throws IOException,
			SignatureException, InvalidKeyException, NoSuchProviderException,
			NoSuchAlgorithmException, CertificateEncodingException,
			TSPException, LP7InvalidCertificatePathException, LP7Exception {

		// Verify preconditions
		assert (signerPrivateKey != null) : "Invalid signerPrivateKey parameter";
		assert (signerCertificatePath != null) : "Invalid signerCertificatePath parameter";
		assert (signerDigestAlgorithms != null && signerDigestAlgorithms.length > 0) : "Invalid signerDigestAlgorithms parameter";
		assert (transactionPrivateKey != null) : "Invalid transactionPrivateKey parameter";
		assert (transactionCertificatePath != null) : "Invalid transactionCertificatePath parameter";
		assert (transactionDigestAlgorithms != null && transactionDigestAlgorithms.length > 0) : "Invalid transactionDigestAlgorithms parameter";
		assert (signerLocation != null) : "Invalid signerLocation parameter";
		// The node to counter-sign is required. With assertions off, a null reaches LP7Signatory
		// unchanged.
		assert (signature2BSigned != null) : "Invalid signature2BSigned parameter";

		// The cast accepts only nodes of this package's SignatureTreeNode class. A node from any
		// other LP7SignatureTreeNode implementation throws ClassCastException.
		return LP7Signatory.addCounterSignature(this, signerPrivateKey,
				signerCertificatePath, signerSignatureProvider,
				signerDigestAlgorithms, transactionPrivateKey,
				transactionCertificatePath, transactionSignatureProvider,
				transactionDigestAlgorithms, signerLocation,
				(SignatureTreeNode) signature2BSigned, specialMention,
				tspParams);

	}

	/**
	 * Verifies the <code>LP7Document</code> structure, all signatures are
	 * validated and errors throws Exceptions when it's the case.
	 * 
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 * @throws TSPException
	 * @throws LP7Exception
	 */
	public void verify() throws NoSuchProviderException,
			NoSuchAlgorithmException, TSPException, LP7Exception {

		// Any failed check is reported as an exception, so a normal return means verification
		// passed.
		LP7Verificator.verifyDocument(this);

	}

	/**
	 * Get encoded document representation, the document is converted to ASN.1
	 * structure.
	 * 
	 * @return encoded document
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws LP7Exception
	 */
	public byte[] getEncoded() throws IOException, NoSuchAlgorithmException,
			NoSuchProviderException, LP7Exception {

		// The encoding is rebuilt from the current state on every call, so it reflects signatures
		// added since loading.
		ByteArrayOutputStream output = LP7toCMSConverter.convert(this);

		return output.toByteArray();

	}

	/**
	 * Retrieves the content signed with the <code>LP7Document</code>
	 * 
	 * @return signed content
	 * @throws LP7Exception
	 */
	public byte[] getSignedContent() throws LP7Exception {

		try {

			// The content must be an ASN.1 OCTET STRING. Missing content, another ASN.1 type, or
			// any other failure ends up as the LP7Exception below, because the catch covers every
			// Exception, including ClassCastException and NullPointerException.
			ASN1OctetString content = (ASN1OctetString) encapContentInfo
					.getContent().getDERObject();

			return content.getOctets();

		} catch (Exception exception) {

			throw new LP7Exception("Can't get the signed content", exception);

		}

	}

	/**
	 * Get OID of signed content type. It describes the type of signed data
	 * (document).
	 * 
	 * @return signed content type OID
	 */
	public String getSignedContentTypeOID() {

		// No null check here, so a document without encapContentInfo throws NullPointerException.
		return this.encapContentInfo.getContentType().getId();

	}

	/**
	 * Retrieves the root node of signature tree.
	 * 
	 * @return root node of signature tree
	 */
	public LP7SignatureTreeNode getRootSignature() {

		return rootSignature;

	}

	/**
	 * Get appellation signature
	 * 
	 * @return appellation signature
	 */
	public LP7AppellationSignature getAppellationSignature() {

		// Assumes the root node always carries the appellation signature. Any other signature type
		// throws ClassCastException.
		return (LP7AppellationSignature) rootSignature.getSignature();

	}

	/**
	 * Returns a new array on each call. The result is null when no set was given and an empty
	 * array when the set is empty, so callers must handle both cases.
	 */
	public Certificate[] getCertificates() {

		if (this.certificates == null) {

			return null;

		}

		return (Certificate[]) this.certificates
				.toArray(new Certificate[this.certificates.size()]);

	}

	/**
	 * Same rule as getCertificates: null for no set, an empty array for an empty set.
	 */
	public CRL[] getCRLs() {

		if (this.crls == null) {

			return null;

		}

		return (CRL[]) this.crls.toArray(new CRL[this.crls.size()]);

	}

	Set getDigestAlgorithms() {
		return digestAlgorithms;
	}

	ContentInfo getEncapContentInfo() {
		return encapContentInfo;
	}

	/**
	 * Returns the live set held by this document. Changes to it change the document.
	 */
	Set getCertificatesCollection() {
		return certificates;
	}

	/**
	 * Returns the live set held by this document. Changes to it change the document.
	 */
	Set getCRLsCollection() {
		return crls;
	}

	int getNbSignatures() {
		return nbSignatures;
	}

	/**
	 * The count cached at construction is not recomputed from the tree. Whoever adds a node must
	 * update it here.
	 */
	void setNbSignatures(int nbSignatures) {
		this.nbSignatures = nbSignatures;
	}
}
