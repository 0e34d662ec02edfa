/*
 * Parses a CMS SignedData that carries a transaction token and checks it. The constructors go
 * through readSignedData, which requires exactly one signer, requires the mandatory signed
 * attributes and builds the certificate path. It stores the parsed info, path, version, signing
 * time and signer location in fields, and the getters only read those fields. verify(byte[],
 * ASN1Set) runs afterwards on that state. It checks the certificate path and the signer's
 * signature over the signed attributes. It then checks that the token's imprints match the digest
 * of a given signature value and of each imprinted unsigned attribute.
 */
package com.tordafen.lp7.cluster;

import com.tordafen.lp7.exceptions.LP7InvalidCertificatePathException;
import com.tordafen.lp7.LP7TransactionToken;
import com.tordafen.lp7.exceptions.LP7Exception;
import com.tordafen.lp7.exceptions.LP7TransactionException;
import com.tordafen.lp7.exceptions.LP7TransactionNotSupportedException;

import java.io.IOException;
import java.math.BigInteger;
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
import java.util.Enumeration;
import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.CommitmentTypeIdentifier;
import org.bouncycastle.asn1.esf.CommitmentTypeIndication;
import org.bouncycastle.asn1.esf.ESFAttributes;
import org.bouncycastle.asn1.esf.SignerLocation;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.ess.OtherSigningCertificate;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.tsp.MessageImprint;

public class TransactionToken implements LP7TransactionToken
{
	/**
	 * Highest signatureVersion accepted: readSignedData rejects a token declaring 2 with
	 * LP7TransactionNotSupportedException, while 0 or 1 pass.
	 */
	public static final int VERSION = 1; 

	private SignedData signedData;
	private SignerInfo signerInfo;
	private TransactionTokenInfo transactionTokenInfo;
	private Certificate[] certificatePath;
	private int version;
	private LP7SignerLocation signerLocation;
	private Date signingTime;
	
	/**
	 * Checks run in a fixed order, so each later step relies on an earlier one, and the first
	 * problem found ends parsing with an exception. The signer count is checked before the single
	 * signer info is read. The content type is checked before the token info is parsed. The
	 * version is checked before the certificate path is built.
	 */
	private void readSignedData(SignedData signedData) 
		throws NoSuchProviderException, LP7Exception
	{
		this.signedData = signedData;
		// Zero signers and two or more signers are both rejected; the token must hold only the
		// transaction signature.
		if( this.signedData.getSignerInfos().size() != 1 )
		{
            throw new LP7TransactionException("Time-stamp token signed by "

        + this.signedData.getSignerInfos().size()

        + " signers, but it must contain just the transaction signature.");
		}
		
        ContentInfo encapContentInfo = this.signedData.getEncapContentInfo();

        
        if( ! LP7ObjectIdentifiers.id_lp7_ct_transactionTokenInfo.equals(encapContentInfo.getContentType()) )
        	throw new LP7TransactionException("Invalid TransactionTokenInfo content in the token.");
        
        
        // Parsed only after the content type matched, so getInstance always sees transaction token
        // info content.
        transactionTokenInfo = TransactionTokenInfo.getInstance(encapContentInfo.getContent());
        

        // Rejects a missing or empty certificate set before conversion, since a path is needed
        // later for the signer's public key.
        if (signedData.getCertificates() == null || signedData.getCertificates().size() == 0 )
        	throw new LP7TransactionException("No certificate found.");
        	
        

        
        // "BC" names the Bouncy Castle provider; if it is not registered, NoSuchProviderException
        // propagates to the constructor's caller.
        Collection certificates = CMStoLP7Converter.getCertificates(signedData,"BC");

        
        // nextElement() is guaranteed an element because the count check above allows exactly one
        // signer info.
        signerInfo = SignerInfo.getInstance(signedData.getSignerInfos().getObjects().nextElement());
        
        if (signerInfo.getAuthenticatedAttributes() == null)
        {
        	throw new LP7TransactionException("No signed attributes.");
        }
        
        AttributeTable signedAttrs = new AttributeTable(signerInfo.getAuthenticatedAttributes());
        // The table is keyed by attribute type OID; each required attribute below is looked up by
        // that OID and rejected when absent.
        Hashtable signedAttributes = signedAttrs.toHashtable();
        Attribute attribute;

        
        attribute = (Attribute) 
        		signedAttributes.get(LP7ObjectIdentifiers.id_lp7_aa_signatureVersion);
        
        if( attribute == null )
            throw new LP7TransactionException("No signatureVersion found in signed attributes.");
        
        // Only the first value of the signatureVersion attribute is read; any further values are
        // ignored.
        DERInteger lp7Version = DERInteger.getInstance(attribute.getAttrValues().getObjectAt(0).getDERObject());

        version = lp7Version.getValue().intValue();
        if( version > VERSION )
        	throw new LP7TransactionNotSupportedException("Transaction token version "+version+" not supported.");
        
        
        // The path is built for the signer identifier taken from the signer info, and element 0 of
        // the result is later used as the signing certificate.
        certificatePath = CMStoLP7Converter.buildCertificatePath(certificates,CMStoLP7Converter.getSignerId(signerInfo.getSID()));

        attribute = (Attribute) signedAttributes.get(CMSAttributes.signingTime);

        if( attribute == null )
            throw new LP7TransactionException("No signing time found in signed attributes.");
        
        Time time = Time.getInstance(attribute.getAttrValues().getObjectAt(0).getDERObject());
        
        signingTime = time.getDate(); 

        attribute = (Attribute) signedAttributes.get(ESFAttributes.signerLocation);

        if( attribute == null )
            throw new LP7TransactionException("No signer location found in signed attributes.");
        
        SignerLocation signerLocation = SignerLocation.getInstance(attribute.getAttrValues().getObjectAt(0).getDERObject());
        
        this.signerLocation = new LP7SignerLocation(signerLocation);

        attribute = (Attribute) signedAttributes.get(ESFAttributes.commitmentType);

        if( attribute == null )
            throw new LP7TransactionException("No commitment type indication found in signed attributes.");
        
        CommitmentTypeIndication commitmentTypeIndication = CommitmentTypeIndication.getInstance(attribute.getAttrValues().getObjectAt(0).getDERObject());
        
        DERObjectIdentifier commitmentTypeId = commitmentTypeIndication.getCommitmentTypeId();
        
        // Compared by dotted OID string: any commitment type other than proof of approval fails
        // parsing.
        if( ! commitmentTypeId.getId().equals(CommitmentTypeIdentifier.proofOfApproval.getId()) )
            throw new LP7TransactionException("Invalid commitment type indication found in signed attributes.");

	}

	/**
	 * Accepts only an outer ContentInfo of type signedData and then parses its content as
	 * SignedData.
	 */
	TransactionToken(ContentInfo transactionContentInfo) throws NoSuchProviderException, LP7Exception
	{
		if (!CMSObjectIdentifiers.signedData.equals(transactionContentInfo.getContentType()))
        {
            throw new LP7TransactionException("Invalid CMS content type for the transaction token.");
        }
        readSignedData(SignedData.getInstance(transactionContentInfo.getContent()));
	}

	TransactionToken(SignedData signedData) throws NoSuchProviderException, LP7Exception
	{
		readSignedData(signedData);
	}

	/**
	 * Returns the dotted OID of the hash algorithm named in the token's signature imprint.
	 */
	String getSignatureImprintAlgOID()
	{
		return transactionTokenInfo.getSignatureImprint().getHashAlgorithm().getObjectId().getId();
	}

	byte[] getSignatureImprintDigest()
	{
		return transactionTokenInfo.getSignatureImprint().getHashedMessage();
	}
	
	/**
	 * Maps each imprinted unsigned attribute by its attribute type. When the token has no
	 * imprints, the result is an empty table, so verify checks no unsigned attributes. If two
	 * imprints share a type, the later one replaces the earlier.
	 */
	Hashtable getUnsignedAttrsImprints()
	{
		Hashtable unsignedAttrsImprints = new Hashtable();
		
		if( transactionTokenInfo.getUnsignedAttrsImprints() != null )
		{
			for( int i=0; i != transactionTokenInfo.getUnsignedAttrsImprints().size(); i++ )
			{
				UnsignedAttrImprint unsignedAttrImprint = UnsignedAttrImprint.getInstance(transactionTokenInfo.getUnsignedAttrsImprints().getObjectAt(i));
								
				unsignedAttrsImprints.put(unsignedAttrImprint.getAttrType(),unsignedAttrImprint);
			}
		}
		return unsignedAttrsImprints;
	}
	
	/**
	 * Builds a new ContentInfo around the stored SignedData on each call.
	 */
	public ContentInfo getContentInfo()
	{
		return new ContentInfo(CMSObjectIdentifiers.signedData, signedData);
	}

	public String getPolicy()
	{
		return transactionTokenInfo.getPolicy().getId();
	}

	/**
	 * Returns null when the token carries no nonce.
	 */
	public BigInteger getNonce()
	{
		if( transactionTokenInfo.getNonce() != null )
			return transactionTokenInfo.getNonce().getValue();
		return null;
	}

	/**
	 * Element 0 of the built path is cast to X509Certificate; a non-X.509 entry would raise
	 * ClassCastException.
	 */
	public X509Certificate getCertificate()
	{
		return (X509Certificate)certificatePath[0];
	}

	/**
	 * Returns the stored array itself, so changes made by a caller are seen by this token.
	 */
	public Certificate[] getCertificatePath()
	{
		return certificatePath;
	}

	public Date getSigningTime()
	{
		return signingTime;
	}

	public LP7SignerLocation getSignerLocation()
	{
		return signerLocation;
	}
	
	/**
	 * The order is: certificate path, then content type and content hash, then presence of the
	 * signing certificate and policy attributes, then the signer cert ID, then the signature over
	 * the signed attributes, then the signature imprint, then the unsigned attribute imprints. One
	 * MessageDigest, built from the signer info's digest algorithm, is used for every digest in
	 * this method.
	 */
	void verify(byte[] signatureValue, ASN1Set unsignedAttributes ) 
		throws NoSuchProviderException, NoSuchAlgorithmException, LP7InvalidCertificatePathException, LP7Exception
	{
		LPCertUtil.verifyCertificatePath(certificatePath);
        X509Certificate certificate = getCertificate();
        PublicKey publicKey = certificate.getPublicKey();
        
        try
        {
            String digestAlgoritmName= LP7Crypto.getDigestAlgorithmName(signerInfo.getDigestAlgorithm().getObjectId().getId());
            MessageDigest messageDigest = MessageDigest.getInstance(digestAlgoritmName,"BC");
            // Digest of the DER encoding of the parsed token info, compared below with the
            // messageDigest signed attribute.
            byte[] hashTransactionTokenInfo = messageDigest.digest(transactionTokenInfo.getEncoded());
            
            AttributeTable signedAttrs = new AttributeTable(signerInfo.getAuthenticatedAttributes());
            Hashtable signedAttributes = signedAttrs.toHashtable();
            
            Attribute attribute = (Attribute) signedAttributes.get(CMSAttributes.contentType);

            if (attribute == null)
            {
                throw new LP7TransactionException(
                    "No content type id found in signed attributes.");
            }

            // Only the first value is read; a value that is not an object identifier raises
            // ClassCastException here.
            DERObjectIdentifier contentType = (DERObjectIdentifier) attribute
                .getAttrValues().getObjectAt(0);

            if (!LP7ObjectIdentifiers.id_lp7_ct_transactionTokenInfo.equals(contentType))
            {
                throw new SignatureException(
                    "contentType in signed attributes different.");
            }

            attribute = (Attribute) signedAttributes.get(CMSAttributes.messageDigest);
            
            if (attribute == null)
            {
                throw new LP7Exception("No hash for content found in signed attributes.");
            }

            byte[] signedHash = ((ASN1OctetString)attribute.getAttrValues().getObjectAt(0)).getOctets();
            
            // A mismatch means the signed attributes were not produced over this token info.
            if (!MessageDigest.isEqual(hashTransactionTokenInfo,signedHash))
            {
                throw new SignatureException("Content hash found in signed attributes different.");
            }

            attribute = (Attribute) signedAttributes.get(PKCSObjectIdentifiers.id_aa_otherSigCert);
            
            if (attribute == null)
            {
				throw new LP7TransactionException("No signing certificate found in signed attributes.");
            }
        	
            OtherSigningCertificate signingCertificate = OtherSigningCertificate.getInstance(attribute.getAttrValues().getObjectAt(0).getDERObject());
            // Only the first certificate ID in the attribute is checked against the signing
            // certificate.
            OtherCertID otherSignerCertID = signingCertificate.getCerts()[ 0 ];

            // Only the presence of the policy identifier attribute is required; its value is not
            // read here.
            attribute = (Attribute) signedAttributes.get(PKCSObjectIdentifiers.id_aa_sigPolicyId);
            
            if (attribute == null)
            {
    			throw new LP7TransactionException("No signature policy identifier found in signed attributes.");
            }
            
            {
            	LP7Verificator.verifyOtherCertID(getCertificate(),otherSignerCertID);
            }

            {
	            String encryptionAlgoritmName = LP7Crypto.getEncryptionAlgorithmName(signerInfo.getDigestEncryptionAlgorithm().getObjectId().getId());
	            String digestWithEncryptionAlgorithmName = LP7Crypto.getDigestWithSignatureAlgorithmName(signerInfo.getDigestAlgorithm().getObjectId().getId(),encryptionAlgoritmName);
	            Signature signature = Signature.getInstance(digestWithEncryptionAlgorithmName,"BC");
	
	            signature.initVerify(publicKey);
	            // The signature covers the DER encoding of the signed attributes set, which binds
	            // the content hash and content type checked above.
	            signature.update(signerInfo.getAuthenticatedAttributes().getEncoded());
	
	            if (!signature.verify(signerInfo.getEncryptedDigest().getOctets()))
	            {
	                throw new SignatureException("Invalid signature verification.");
	            }
            }
            
            // Reset so the signature value digest does not include leftover state from earlier
            // digests.
            messageDigest.reset();
            
            // The token's signature imprint must equal the digest of exactly these bytes. This
            // ties the token to the given signature value.
            byte[] signatureHash = messageDigest.digest(signatureValue);

            if (!MessageDigest.isEqual(getSignatureImprintDigest(),signatureHash))
            {
                throw new SignatureException("Transaction token doesn't correspond to this signature.");
            }

            AttributeTable unsignedAttrs = new AttributeTable(unsignedAttributes);

            Hashtable signatureUnsignedAttrs = unsignedAttrs.toHashtable();
            
            Hashtable transactionSignedUnsignedAttrs = getUnsignedAttrsImprints();
            
            Object attributeOID , attributeValue; 
            
            // Only attribute types that have an imprint in the token are checked. Each one must be
            // present among the given unsigned attributes with a matching digest, while other
            // unsigned attributes pass unchecked.
            for( Enumeration keysEnumeration = transactionSignedUnsignedAttrs.keys(); keysEnumeration.hasMoreElements(); )
            {
            	attributeOID = keysEnumeration.nextElement();
            	
            	attributeValue = signatureUnsignedAttrs.get(attributeOID);
            	
            	if( attributeValue != null )
            	{
            		attribute = Attribute.getInstance(attributeValue);
                
            		messageDigest.reset();

            		// The digest covers the whole Attribute encoding, type and values together, so
            		// changing any value alters it.
            		byte[] hashedAttribute = messageDigest.digest(attribute.getEncoded());

            		UnsignedAttrImprint unsignedAttrImprint = UnsignedAttrImprint.getInstance(transactionSignedUnsignedAttrs.get(attributeOID));
            		MessageImprint messageImprint = unsignedAttrImprint.getAttrMessageImprint();    		

            		if( ! MessageDigest.isEqual(hashedAttribute,messageImprint.getHashedMessage()) )
            		{
            			throw new SignatureException("Unsigned attribute "+DERObjectIdentifier.getInstance(attributeOID)+"has been substitute in the signature.");
            		}
            	}
            	else
            	{
            		throw new SignatureException("Unsigned attribute "+DERObjectIdentifier.getInstance(attributeOID)+"not found in the signature.");
            	}
            }
        }
        catch (InvalidKeyException exception)
        {
            throw new LP7TransactionException("Public key not appropriate to signature.", exception);
        }
        catch (IOException exception)
        {
            throw new LP7TransactionException("Can't process DER signed attributes.", exception);
        }
        catch (SignatureException exception)
        {
            throw new LP7TransactionException("Invalid signature : "+exception, exception);
        }
	}
}
