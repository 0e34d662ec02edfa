/*
 * Wraps a CMS SignedData whose content is a TSTInfo time-stamp. The constructors call
 * readSignedData, which requires one signer, signed attributes and at least one certificate. It
 * also builds the certificate path and wraps the TSTInfo for the getters. verify() reuses that
 * stored state to recompute the content hash and check the content type and messageDigest
 * attributes. It then matches the ESS signing-certificate ID against the path's first certificate,
 * validates that certificate, and finally checks the signature over the signed attributes.
 */
package com.tordafen.lp7.cluster;

import com.tordafen.cert.LP7Crypto;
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

class TSPTimeStampToken implements LP7TimeStampToken
{
	private SignedData signedData;
	private SignerInfo signerInfo;
	private TSPTimeStampTokenInfo timeStampTokenInfo;
	private Certificate[] certificatePath;

	
	private void readSignedData(SignedData signedData) throws NoSuchProviderException, TSPException, LP7Exception
	{

		this.signedData = signedData;
		
        // The content type is tested first, by dotted OID string, so a non-time-stamp content
        // fails before the signer count is checked.
        if (!this.signedData.getEncapContentInfo().getContentType().getId()
                    .equals(PKCSObjectIdentifiers.id_ct_TSTInfo.getId()))
        {
            throw new TSPException("ContentInfo object not for a time stamp.");
        }
        // Zero or several signers raise the unchecked IllegalArgumentException, whereas the other
        // parse failures throw TSPException.
        if (signedData.getSignerInfos().size() != 1)
        {
            throw new IllegalArgumentException("Time-stamp token signed by "+signedData.getSignerInfos().size()+" signers, but it must contain just the TSA signature.");
        }
        
        ContentInfo encapContentInfo = this.signedData.getEncapContentInfo();

        if (!PKCSObjectIdentifiers.id_ct_TSTInfo.equals(encapContentInfo.getContentType()))
        {
            throw new TSPException("Invalid TSPTimeStampTokenInfo.");
        }
        
        timeStampTokenInfo = new TSPTimeStampTokenInfo(TSTInfo.getInstance(encapContentInfo.getContent()));
        // The single signer info; nextElement() has an element because of the count check above.
        signerInfo = SignerInfo.getInstance(signedData.getSignerInfos().getObjects().nextElement());

        if (signerInfo.getAuthenticatedAttributes() == null)
        {
            throw new TSPException("No signed attributes");
        }
      
        if (signedData.getCertificates() == null || signedData.getCertificates().size() == 0)
        {
            throw new TSPException("No certificate found.");
        }
        
        // "BC" selects the Bouncy Castle provider for certificate conversion; the path is then
        // built for the signer identifier.
        Collection certificates = CMStoLP7Converter.getCertificates(signedData,"BC");

        certificatePath = CMStoLP7Converter.buildCertificatePath(certificates,CMStoLP7Converter.getSignerId(signerInfo.getSID()));
	}

	TSPTimeStampToken(ContentInfo contentInfo) throws NoSuchProviderException, TSPException, LP7Exception
	{
        if (!CMSObjectIdentifiers.signedData.equals(contentInfo.getContentType()))
        {
            throw new TSPException("Invalid CMS content type for the timestamp token.");
        }
		readSignedData(SignedData.getInstance(contentInfo.getContent()));
	}

	TSPTimeStampToken(SignedData signedData) throws NoSuchProviderException, TSPException, LP7Exception
	{
		readSignedData(signedData);
	}

	TSPTimeStampTokenInfo getTimeStampInfo()
	{
		return timeStampTokenInfo;
	}

	public Date getGenTime()
	{
		return timeStampTokenInfo.getGenTime();
	}

	public String getPolicy()
	{
		return timeStampTokenInfo.getPolicy();
	}

	public X509Certificate getCertificate()
	{
		// Element 0 of the path is treated as the TSA certificate; a non-X.509 entry raises
		// ClassCastException.
		return (X509Certificate)certificatePath[0];
	}

	public Certificate[] getCertificatePath()
	{
		// Returns the stored array itself, not a copy.
		return certificatePath;
	}

	
	/**
	 * Unlike the transaction token, no path verification runs here. Only element 0 of the path is
	 * checked, through the ESS cert ID and TSPUtil.validateCertificate. The content hash and
	 * signature checks use the signer info's digest algorithm.
	 */
	void verify() throws NoSuchProviderException, NoSuchAlgorithmException, TSPValidationException, TSPException, LP7Exception
	{
        X509Certificate certificate = getCertificate();
        PublicKey publicKey = certificate.getPublicKey();
        
        try
        {
            String digestAlgoritmName= LP7Crypto.getDigestAlgorithmName(signerInfo.getDigestAlgorithm().getObjectId().getId());
            MessageDigest messageDigest = MessageDigest.getInstance(digestAlgoritmName,"BC");
            // Digest of the DER encoding of the wrapped TSTInfo, compared below with the
            // messageDigest signed attribute.
            byte[] hashTimeStampTokenInfo = messageDigest.digest(timeStampTokenInfo.getTSTInfo().getEncoded());
            
            AttributeTable signedAttrs = new AttributeTable(signerInfo.getAuthenticatedAttributes());
            Hashtable signedAttributes = signedAttrs.toHashtable();
            
            Attribute attribute = (Attribute) signedAttributes.get(CMSAttributes.contentType);

            if (attribute == null)
            {
                throw new TSPException(
                    "No content type id found in signed attributes");
            }

            // Only the first value of the content type attribute is read; a value that is not an
            // OID raises ClassCastException.
            DERObjectIdentifier contentType = (DERObjectIdentifier) attribute
                .getAttrValues().getObjectAt(0);

            if (!PKCSObjectIdentifiers.id_ct_TSTInfo.equals(contentType))
            {
                throw new TSPException(
                    "contentType in signed attributes different");
            }


            attribute = (Attribute) signedAttributes.get(CMSAttributes.messageDigest);
             
            if (attribute == null)
            {
                throw new TSPException("No hash for content found in signed attributes");
            }

            byte[] signedHash = ((ASN1OctetString)attribute.getAttrValues().getObjectAt(0)).getOctets();
            
            if (!MessageDigest.isEqual(hashTimeStampTokenInfo,signedHash))
            {
                throw new TSPException("Content hash found in signed attributes");
            }

            attribute = (Attribute) signedAttributes.get(PKCSObjectIdentifiers.id_aa_signingCertificate);
            
            if (attribute == null)
            {
				throw new LP7Exception("No signing certificate found in signed attributes");
            }
        	
            SigningCertificate signingCertificate = SigningCertificate.getInstance(attribute.getAttrValues().getObjectAt(0).getDERObject());
            // Only the first ESSCertID in the signing certificate attribute is compared with the
            // certificate.
            ESSCertID essCertID = signingCertificate.getCerts()[ 0 ];
            LP7Verificator.verifyESSCertID(getCertificate(),essCertID);
            
            // Certificate checks run before the signature check, so a certificate mismatch is
            // reported even when the signature itself is valid.
            TSPUtil.validateCertificate(getCertificate());

            String encryptionAlgoritmName = LP7Crypto.getEncryptionAlgorithmName(signerInfo.getDigestEncryptionAlgorithm().getObjectId().getId());
            String digestWithEncryptionAlgorithmName = LP7Crypto.getDigestWithSignatureAlgorithmName(signerInfo.getDigestAlgorithm().getObjectId().getId(),encryptionAlgoritmName);
            Signature signature = Signature.getInstance(digestWithEncryptionAlgorithmName,"BC");

            signature.initVerify(publicKey);
            // The signature covers the DER encoding of the signed attributes, not the TSTInfo
            // directly; the messageDigest attribute links the two.
            signature.update(signerInfo.getAuthenticatedAttributes().getEncoded());

            if (!signature.verify(signerInfo.getEncryptedDigest().getOctets()))
            {
                throw new SignatureException("Invalid signature verification");
            }
            
        }
        catch (InvalidKeyException exception)
        {
            throw new TSPException("Public key not appropriate to signature", exception);
        }
        catch (IOException exception)
        {
            throw new TSPException("Can't process DER signed attributes", exception);
        }
        catch (SignatureException exception)
        {
            throw new TSPException("Invalid signature format", exception);
        }
        
	}

    /**
     * Builds a new signedData ContentInfo around the stored SignedData on each call.
     */
    ContentInfo getContentInfo()
    {
        return new ContentInfo(CMSObjectIdentifiers.signedData, signedData);
    }
    

}
