/*
 * Represents a countersignature in the LP7 signature tree. AbstractSignature handles the common
 * parts, and the constructor then reads the messageDigest attribute, the hash of the countersigned
 * signature, and an optional special mention. verifySignedAttributes compares a supplied hash with
 * that stored digest and requires the inherited commitment type to be proof of approval. visit
 * dispatches to the visitor's countersignature case.
 */
package com.tordafen.lp7.cluster;

import com.tordafen.lp7.LP7CounterSignature;
import com.tordafen.lp7.LP7Visitor;
import com.tordafen.lp7.exceptions.LP7CounterSignatureException;
import com.tordafen.lp7.exceptions.LP7Exception;
import com.tordafen.lp7.exceptions.LP7SignatureException;
import com.tordafen.lp7.exceptions.TSPException;

import java.security.MessageDigest;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.esf.CommitmentTypeIdentifier;

final class CounterSignature
	extends	AbstractSignature
	implements LP7CounterSignature
{
	/** O.I.D. indicating the type of signature */
	public static final String			SIGNATURE_TYPE = LP7ObjectIdentifiers.id_lp7_st_counterSignature.getId ();
	/** Highest counter signature version supported */
	public static final int				VERSION = 1;
	
	/**
	 * Digest of the countersigned signature, taken from the messageDigest signed attribute and
	 * compared in verifySignedAttributes.
	 */
	private byte[]						messageDigestSignature;
	/**
	 * Stays null when the signed attributes carry no special mention.
	 */
	private String						specialMention;
	
	/**
	 * Reads the countersigned hash and the optional special mention.
	 * 
	 * @param signerInfo
	 * @throws LP7SignatureException 
	 */
	private void extractSignedAttributes(
		SignerInfo							signerInfo)
		throws LP7SignatureException
	{
		AttributeTable					signedAttrs;
		Hashtable						signedAttributes;
		Attribute						attribute;
		
		// The converter only builds a CounterSignature after signatureIsSupported has rejected a
		// null signed attribute set.
		signedAttrs = new AttributeTable(signerInfo.getAuthenticatedAttributes());
        signedAttributes = signedAttrs.toHashtable();
		
        // messageDigest
        attribute = (Attribute) signedAttributes.get(CMSAttributes.messageDigest);
        if (attribute == null)
        	throw new LP7CounterSignatureException ("No hash for signature countersigned found in signed attributes.");
        // Only the first attribute value is read, and it is cast to an octet string.
        messageDigestSignature = ((ASN1OctetString) attribute.getAttrValues().getObjectAt(0)).getOctets();
        
        // Special mention
        if ((attribute = (Attribute) signedAttributes.get(LP7ObjectIdentifiers.id_lp7_aa_specialMention)) != null)
        {
        	SpecialMention			asn1SpecialMention;
        	
        	asn1SpecialMention = SpecialMention.getInstance (attribute.getAttrValues().getObjectAt(0).getDERObject());
        	// Stores the mention's text value, taken as a Java string.
        	specialMention = asn1SpecialMention.getValue ().getString ();
        }
	}
	
	/**
	 * 
	 * @param signerInfo
	 * @param certificatePath
	 * @throws TSPException 
	 * @throws NoSuchProviderException 
	 */
	CounterSignature (SignerInfo	signerInfo,
					Certificate[]	certificatePath)
		throws NoSuchProviderException,
			TSPException,
			LP7Exception
	{
		// The superclass is built first, so its fields are set before the
		// countersignature-specific attributes are read.
		super (signerInfo, certificatePath);
		
		extractSignedAttributes (signerInfo);
	}

	/**
	 * Checks the countersigned hash and the commitment type (proof of approval).
	 */
	void verifySignedAttributes(DERObjectIdentifier					contentTypeOID,
									byte[]							hashContent,
									byte[]							hashSignatureSigned)
		throws LP7SignatureException
	{
		 // The hash of the countersigned signature is supplied by the caller; a mismatch means
		 // this countersignature covers a different signature.
		 if (!MessageDigest.isEqual(hashSignatureSigned, messageDigestSignature))
		 {
			 throw new LP7CounterSignatureException ("Signature hash found in signed attributes different.");
		 }
		         
		 // The commitment type comes from the superclass and is compared as a dotted OID string.
		 if (! (commitmentTypeId.getId().equals(CommitmentTypeIdentifier.proofOfApproval.getId ())))
		 {
			 throw new LP7CounterSignatureException ("Invalid commitment type indication.");
		 }
	}

	public String getSpecialMention ()
	{
		return specialMention;
	}
	
	public void visit(LP7Visitor	visitor)
	{
		// Double dispatch: the visitor receives this object through its countersignature-specific
		// method.
		visitor.caseLP7CounterSignature(this);
	}
}
