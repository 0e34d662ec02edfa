/*
 * Builds a transaction token, which is a CMS SignedData whose content commits to a hash of a given
 * signature value and to a hash of each unsigned attribute, signed with a separate transaction
 * key. The generate method first picks a digest algorithm that the BC provider implements and
 * hashes the signature value with it. It then turns each unsigned attribute into a
 * type-plus-imprint entry and assembles the token info together with the optional policy, nonce
 * and name fields. Finally it builds the signed attributes, obtains a SignerInfo from
 * LP7Signatory.doSign and packs the certificate path and signer into SignedData.
 */
package com.tordafen.lp7.cluster;

import com.tordafen.lp7.exceptions.LP7Exception;
import com.tordafen.lp7.exceptions.LP7TransactionException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.esf.CommitmentTypeIdentifier;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

/**
 * This class implements TransactionToken generation method
 */
public class TransactionTokenFactory {

	/**
	 * Generate new TransactionToken
	 */
	public TransactionToken generate(
			PrivateKey transactionPrivateKey,
			Certificate[] transactionCertificatePath,
			Provider transactionSignatureProvider,
			String[] transactionDigestAlgorithms,
			LP7SignerLocation signerLocation,
			byte[] signatureValue,
			ASN1EncodableVector unsignedAttributes,
			String taPolicyId,
			BigInteger serialNumber,
			BigInteger nonce,
			String taName)
			throws IOException, SignatureException, InvalidKeyException,
			NoSuchProviderException, NoSuchAlgorithmException,
			CertificateEncodingException, LP7Exception {
		
		// The first entry of the path is treated as the signing certificate. An empty array throws
		// ArrayIndexOutOfBoundsException, and a non-X.509 entry throws ClassCastException.
		X509Certificate transactionCertificate = (X509Certificate) transactionCertificatePath[0];

		// Chooses a name from the candidate list that the "BC" provider implements, or returns
		// null when it implements none of them, which the next check rejects.
		String transactionDigestAlgName = LP7Signatory
				.getImplementDigestAlgorithmName(transactionDigestAlgorithms,
						"BC");

		if (transactionDigestAlgName == null) {
			throw new NoSuchAlgorithmException("Transaction digest algorithms are not implemented.");
		}

		// This one identifier, with explicit NULL parameters, is reused for the signature imprint
		// and every attribute imprint, so all of them name the same algorithm.
		String transactionDigestAlgOID = LP7Crypto.getDigestAlgorithmOID(transactionDigestAlgName);
		AlgorithmIdentifier digestAlgorithmId = new AlgorithmIdentifier(
				new DERObjectIdentifier(transactionDigestAlgOID),
				new DERNull());

		MessageDigest messageDigest = MessageDigest.getInstance(
				transactionDigestAlgName, "BC");
		// This hash, rather than the raw signature value, is what the token info records in its
		// message imprint.
		byte[] hashedSignature = messageDigest.digest(signatureValue);

		ASN1Set unsignedAttrsImprints = null;
		
		// When the vector is empty, unsignedAttrsImprints stays null, so the token info gets no
		// attribute imprint set at all rather than an empty one.
		if (unsignedAttributes.size() > 0)
		{
			ASN1EncodableVector vector = new ASN1EncodableVector();
			for (int index=0 ; index<unsignedAttributes.size() ; index++)
			{
				messageDigest.reset();
				// Each element is re-read as a CMS Attribute. Its full DER encoding is hashed, and
				// the result is paired with the attribute's type OID, so a verifier can match an
				// imprint to an attribute by type.
				Attribute attribute = Attribute.getInstance(unsignedAttributes.get(index).getDERObject());
				byte[] hashedAttribute = messageDigest.digest(attribute.getEncoded());
				MessageImprint attributeMessageImprint = new MessageImprint(digestAlgorithmId,hashedAttribute);
				UnsignedAttrImprint unsignedAttrImprint = new UnsignedAttrImprint(attribute.getAttrType(), attributeMessageImprint);
				vector.add(unsignedAttrImprint);
			}
			unsignedAttrsImprints = new DERSet(vector);
		}
		
		// The policy, nonce and name are optional: each stays null when its argument is null. The
		// serial number, by contrast, is always wrapped.
		DERObjectIdentifier  taPolicyIdValue = null;
		if (taPolicyId != null)
			taPolicyIdValue = new DERObjectIdentifier(taPolicyId);
		
		DERInteger  nonceValue = null;
		if (nonce != null)
			nonceValue = new DERInteger(nonce);

		GeneralName taGeneralName = null;
		// The name is stored as an rfc822Name general name.
		if (taName != null)
			taGeneralName = new GeneralName(GeneralName.rfc822Name, taName);
		
		TransactionTokenInfo transactionTokenInfo = new TransactionTokenInfo(
				taPolicyIdValue,
				new MessageImprint(digestAlgorithmId, hashedSignature),
				new DERInteger(serialNumber),
				nonceValue,
				unsignedAttrsImprints,
				taGeneralName,
				null);
		
		// The encapsulated content type must match the content-type signed attribute added below.
		ContentInfo encapContentInfo = new ContentInfo(
				LP7ObjectIdentifiers.id_lp7_ct_transactionTokenInfo,
				transactionTokenInfo);

		// add signed Attributes
		ASN1EncodableVector vectorSignedAttributes = new ASN1EncodableVector();
		
		LP7Signatory.addSignatureVersion(vectorSignedAttributes, TransactionToken.VERSION);
		LP7Signatory.addContentType(vectorSignedAttributes,
				LP7ObjectIdentifiers.id_lp7_ct_transactionTokenInfo);
		// The message-digest attribute is computed over the DER encoding of the token info with
		// the same algorithm, which ties the signature to the encapsulated content.
		LP7Signatory.addMessageDigest(vectorSignedAttributes,
				transactionDigestAlgName, transactionTokenInfo.getEncoded());
		LP7Signatory.addSigningTime(vectorSignedAttributes);
		LP7Signatory.addOtherSigningCertificate(vectorSignedAttributes,
				transactionCertificate);
		LP7Signatory.addSignaturePolicyIdentifierImplied(vectorSignedAttributes);
		LP7Signatory.addSignerLocation(vectorSignedAttributes, signerLocation);
		LP7Signatory.addCommitmentTypeIndication(vectorSignedAttributes, CommitmentTypeIdentifier.proofOfApproval);

		// These attributes are what doSign signs to produce the SignerInfo.
		DERSet signedAttributes = new DERSet(vectorSignedAttributes);

		// Create SignerInfo
		SignerInfo signerInfo = LP7Signatory.doSign(transactionPrivateKey,
				transactionCertificate, transactionSignatureProvider,
				transactionDigestAlgName, signedAttributes);

		// generate CMS document
		ASN1EncodableVector signedDataDigestAlgorithms = new ASN1EncodableVector();
		// The digest algorithm is taken from the SignerInfo so the SignedData list matches what
		// the signer actually used.
		signedDataDigestAlgorithms.add(signerInfo.getDigestAlgorithm());

		//get certificates
		ASN1Set certificates = null;
		// Every certificate in the path, including the signer's, is re-parsed from its encoding
		// and embedded. Encoding failures are rethrown as LP7TransactionException with the cause
		// attached.
		try {
			ASN1EncodableVector certificatesVector = new ASN1EncodableVector();
			for (int index=0 ; index<transactionCertificatePath.length ; index++) {
				X509Certificate x509Certificate = (X509Certificate) transactionCertificatePath[index];
				certificatesVector.add(new X509CertificateStructure(
						(ASN1Sequence) LP7toCMSConverter
								.makeDERObject(x509Certificate.getEncoded())));
			}
			certificates = new DERSet(certificatesVector);
		} catch (IOException e) {
			throw new LP7TransactionException(
					"Error processing transaction certificate path", e);
		} catch (CertificateEncodingException e) {
			throw new LP7TransactionException(
					"Can't encoding transaction certificate", e);
		}
		
	    // no crls included
	    ASN1Set crls = null;
		// The token always carries exactly one signer.
		ASN1EncodableVector signerInfos = new ASN1EncodableVector();
		signerInfos.add(signerInfo);
		
		// Create SignedData
	    SignedData signedData = new SignedData(
	        new DERSet(signedDataDigestAlgorithms),
	        encapContentInfo,
	        certificates,
	        crls,
	        new DERSet(signerInfos));
	    
		// create TransactionToken object
		return new TransactionToken(signedData);
	}
}
