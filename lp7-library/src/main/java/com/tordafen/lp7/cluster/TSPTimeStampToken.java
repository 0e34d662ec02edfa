/*
 * Wraps a CMS SignedData time-stamp token. Both constructors go through readSignedData, which
 * checks the structure and extracts the TSTInfo, the single signer and a certificate path, so
 * every instance has passed those checks. verify() is a separate call that checks the attributes,
 * the certificate and the signature. The path's first certificate is taken as the TSA's own,
 * supplying the public key and getCertificate. getContentInfo rewraps the stored SignedData for
 * re-encoding.
 */
package com.tordafen.lp7.cluster;

import com.tordafen.lp7.LP7TimeStampToken;
import com.tordafen.lp7.exceptions.LP7Exception;
import com.tordafen.lp7.exceptions.TSPException;
import com.tordafen.lp7.exceptions.TSPValidationException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.tsp.TSTInfo;

class TSPTimeStampToken implements LP7TimeStampToken {
	/**
	 * The path is built from the embedded certificates and the signer id, and index 0 is read as
	 * the TSA certificate.
	 */
	private Certificate certificatePath[];
	private SignedData signedData;
	private SignerInfo signerInfo;
	private TSPTimeStampTokenInfo timeStampTokenInfo;

	/**
	 * Reads and checks the signed data.
	 */
	private void readSignedData (SignedData signedData) throws NoSuchProviderException, TSPException, LP7Exception {
		this.signedData = signedData;

		if (!this.signedData.getEncapContentInfo().getContentType().getId().equals (PKCSObjectIdentifiers.id_ct_TSTInfo.getId()))
			throw new TSPException ("ContentInfo object not for a time stamp.");

		// Exactly one signer is required; unlike the other checks, this one throws the unchecked
		// IllegalArgumentException.
		if (signedData.getSignerInfos().size() != 1)
			throw new IllegalArgumentException ("Time-stamp token signed by " + signedData.getSignerInfos().size() + " signers, but it must contain just the TSA signature.");
		ContentInfo encapContentInfo = this.signedData.getEncapContentInfo();
		if (!PKCSObjectIdentifiers.id_ct_TSTInfo.equals (encapContentInfo.getContentType()))
			throw new TSPException ("Invalid TSPTimeStampTokenInfo.");

		timeStampTokenInfo = new TSPTimeStampTokenInfo (TSTInfo.getInstance (encapContentInfo.getContent()));
		// After the count check, the first signer is the only one.
		signerInfo = SignerInfo.getInstance (signedData.getSignerInfos().getObjects().nextElement());

		// Signed attributes are required because verify reads the content type, message digest and
		// signing certificate from them, and the signature covers their encoding.
		if (signerInfo.getAuthenticatedAttributes() == null)
			throw new TSPException ("No signed attributes");

		if (signedData.getCertificates() == null || signedData.getCertificates().size() == 0)
			throw new TSPException ("No certificate found.");

		Collection certificates = CMStoLP7Converter.getCertificates (signedData, "BC");
		certificatePath = CMStoLP7Converter.buildCertificatePath (certificates, CMStoLP7Converter.getSignerId (signerInfo.getSID()));
	}

	TSPTimeStampToken (ContentInfo contentInfo) throws NoSuchProviderException, TSPException, LP7Exception {
		// Only a ContentInfo of type signedData is unwrapped; anything else throws TSPException.
		if (!CMSObjectIdentifiers.signedData.equals (contentInfo.getContentType()))
			throw new TSPException ("Invalid CMS content type for the timestamp token.");
		readSignedData (SignedData.getInstance (contentInfo.getContent()));
	}

	TSPTimeStampToken (SignedData signedData) throws NoSuchProviderException, TSPException, LP7Exception {
		readSignedData (signedData);
	}

	TSPTimeStampTokenInfo getTimeStampInfo () {
		return timeStampTokenInfo;
	}

	public Date getGenTime () {
		return timeStampTokenInfo.getGenTime();
	}

	public String getPolicy () {
		return timeStampTokenInfo.getPolicy();
	}

	public X509Certificate getCertificate () {
		return (X509Certificate)certificatePath[0];
	}

	public Certificate[] getCertificatePath () {
		return certificatePath;
	}

	/**
	 * Any failing step throws and skips the remaining steps. InvalidKeyException, IOException and
	 * SignatureException, including the one raised for a bad signature, are rewrapped as
	 * TSPException, while a missing signing-certificate attribute surfaces as LP7Exception.
	 */
	void verify () throws NoSuchProviderException, NoSuchAlgorithmException, TSPValidationException, TSPException, LP7Exception {
		X509Certificate certificate = getCertificate();
		PublicKey publicKey = certificate.getPublicKey();

		// Verify the content hash.
		try {
			String digestAlgoritmName = LP7Crypto.getDigestAlgorithmName (signerInfo.getDigestAlgorithm().getObjectId().getId());
			MessageDigest messageDigest = MessageDigest.getInstance (digestAlgoritmName, "BC");
			// The signer's digest algorithm is applied to the re-encoded TSTInfo, and the result
			// must match the messageDigest attribute byte for byte.
			byte[] hashTimeStampTokenInfo = messageDigest.digest (timeStampTokenInfo.getTSTInfo().getEncoded());

			AttributeTable signedAttrs = new AttributeTable (signerInfo.getAuthenticatedAttributes()); 
			Hashtable signedAttributes = signedAttrs.toHashtable();

			// 1) Check the content type.
			Attribute attribute = (Attribute) signedAttributes.get (CMSAttributes.contentType);
			if (attribute == null)
				throw new TSPException ("No content type id found in signed attributes");
			DERObjectIdentifier contentType = (DERObjectIdentifier)attribute.getAttrValues().getObjectAt (0);
			if (!PKCSObjectIdentifiers.id_ct_TSTInfo.equals (contentType))
				throw new TSPException ("contentType in signed attributes different");

			// 2) Check messageDigest.
			attribute = (Attribute) signedAttributes.get (CMSAttributes.messageDigest);
			if (attribute == null)
				throw new TSPException ("No hash for content found in signed attributes");
			byte[] signedHash = ((ASN1OctetString)attribute.getAttrValues().getObjectAt (0)).getOctets();
			// MessageDigest.isEqual compares whole arrays, so a length mismatch also fails.
			if (!MessageDigest.isEqual (hashTimeStampTokenInfo, signedHash))
				throw new TSPException ("Content hash found in signed attributes");

			// 3) Verify SigningCertificate.
			attribute = (Attribute) signedAttributes.get (PKCSObjectIdentifiers.id_aa_signingCertificate);
			if (attribute == null)
				throw new LP7Exception ("No signing certificate found in signed attributes");
			SigningCertificate signingCertificate = SigningCertificate.getInstance (attribute.getAttrValues().getObjectAt (0).getDERObject());
			// Only the first ESSCertID is compared with the signer certificate, and any further
			// entries are not read.
			ESSCertID essCertID = signingCertificate.getCerts()[0];
			LP7Verificator.verifyESSCertID (getCertificate(), essCertID);

			// 4) Verify certificate.
			TSPUtil.validateCertificate (getCertificate());

			//5) Verify the signature.
			String encryptionAlgoritmName = LP7Crypto.getEncryptionAlgorithmName (signerInfo.getDigestEncryptionAlgorithm().getObjectId().getId());
			String digestWithEncryptionAlgorithmName = LP7Crypto.getDigestWithSignatureAlgorithmName (signerInfo.getDigestAlgorithm().getObjectId().getId(), encryptionAlgoritmName);
			Signature signature = Signature.getInstance (digestWithEncryptionAlgorithmName, "BC");
			signature.initVerify (publicKey);
			// The signature covers the DER encoding of the signed attributes rather than the
			// TSTInfo itself; the TSTInfo is bound through the messageDigest attribute checked
			// above.
			signature.update (signerInfo.getAuthenticatedAttributes().getEncoded());
			if (!signature.verify (signerInfo.getEncryptedDigest().getOctets()))
				throw new SignatureException ("Invalid signature verification");
		} catch (InvalidKeyException exception) {
			throw new TSPException ("Public key not appropriate to signature", exception);
		} catch (IOException exception) {
			throw new TSPException ("Can't process DER signed attributes", exception);
		} catch (SignatureException exception) {
			throw new TSPException ("Invalid signature format", exception);
		}
	}

	ContentInfo getContentInfo () {
		// A new ContentInfo is built around the stored SignedData on every call.
		return new ContentInfo (CMSObjectIdentifiers.signedData, signedData);
	}
}
