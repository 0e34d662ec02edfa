package com.tordafen.lp7.cluster;

import com.tordafen.lp7.LP7OriginalSignature;
import com.tordafen.lp7.LP7Visitor;
import com.tordafen.lp7.exceptions.LP7Exception;
import com.tordafen.lp7.exceptions.LP7OriginalSignatureException;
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

/**
 * Original signature class.
 */
final class OriginalSignature extends AbstractSignature implements LP7OriginalSignature {

    /**
     * The type id comes from LP7ObjectIdentifiers.
     */
    public static final String SIGNATURE_TYPE = LP7ObjectIdentifiers.id_lp7_st_originalSignature.getId();
    public static final int    VERSION = 1;

    // Quick access to hashed values
    private byte[] messageDigestAppellation;  // hash of the encrypted digest contained in the signer info
    private byte[] messageDigestContent;      // hash to the content of the document

    /**
     * Original signature special mention.
     */
    private String specialMention;

    /**
     * Extract signed attributes
     * @param aSignerInfo
     */        
    private void extractSignedAttributes(final SignerInfo aSignerInfo) throws LP7SignatureException {
        AttributeTable     signedAttributesTable;
        Hashtable          signedAttributes;
        Attribute          signedAttribute;
        
        signedAttributesTable = new AttributeTable(aSignerInfo.getAuthenticatedAttributes());
        signedAttributes = signedAttributesTable.toHashtable();
        
        // Get Hash Appellation
        signedAttribute = (Attribute) signedAttributes.get(CMSAttributes.messageDigest);
        // Both digests are mandatory, so a signature lacking either one fails at construction.
        if (signedAttribute == null) {
            throw new LP7OriginalSignatureException("No hash for appellation signature found in signed attributes."); 
        }
        // Only the first attribute value is read. Here the standard messageDigest attribute holds
        // the appellation hash, not the content hash.
        this.messageDigestAppellation = ((ASN1OctetString) signedAttribute.getAttrValues()
                                        .getObjectAt(0)).getOctets();

        // Get hash content
        signedAttribute = (Attribute) signedAttributes.get(LP7ObjectIdentifiers.id_lp7_aa_messageDigestContent);
        if (signedAttribute == null) {
            throw new LP7OriginalSignatureException("No has for content found in signed attributes.");
        }
        // The content hash has its own LP7-specific attribute.
        this.messageDigestContent = ((ASN1OctetString) signedAttribute.getAttrValues()
                                    .getObjectAt(0)).getOctets();

        // Get Special Mention
        signedAttribute = (Attribute) signedAttributes.get(LP7ObjectIdentifiers.id_lp7_aa_specialMention);
        // The special mention is optional; without it getSpecialMention returns null.
        if (signedAttribute != null) {
            SpecialMention asn1SpecialMention = SpecialMention.getInstance(signedAttribute.getAttrValues().getObjectAt(0).getDERObject());
            specialMention = asn1SpecialMention.getValue().getString();
        }
    }

    /**
     * Constructor.
     * @param aSignerInfo SignerInfo for the original signature.
     * @param aCertificatePath certificate path for signer.
     * @throws NoSuchProviderException
     * @throws TSPException
     * @throws LP7Exception
     */
    OriginalSignature(final SignerInfo aSignerInfo,
                      final Certificate[] aCertificatePath)
        throws NoSuchProviderException, TSPException, LP7Exception {

        super(aSignerInfo, aCertificatePath);
        
        // Runs after the superclass constructor, so a missing mandatory digest makes construction
        // itself throw.
        extractSignedAttributes(aSignerInfo);
    }

    /**
     * Verify signed attributes.
     * @param lp7SignedContentTypeOID signed content type of the LP7 document.
     * @param lp7DigestContent hash of signed content.
     * @param lp7DigestSignature hash of the appellation signature.
     * @throws LP7SignatureException
     */
    void verifySignedAttributes(final DERObjectIdentifier lp7SignedContentTypeOID,
                                final byte[] lp7DigestContent,
                                final byte[] lp7DigestSignature) throws LP7SignatureException {

        // Verify Content
        if (!MessageDigest.isEqual(lp7DigestContent, messageDigestContent)) {
            // Both hashes supplied by the caller must equal the values stored when the signer info
            // was parsed.
            throw new LP7OriginalSignatureException("Content hash found in signed attributes different."); 
        }

        // Verify Appellation
        if (!MessageDigest.isEqual(lp7DigestSignature, messageDigestAppellation)) {
            throw new LP7OriginalSignatureException("Appellation hash found in signed attributes different."); 
        }

        // Verify Commitment type indication
        if (!this.commitmentTypeId.getId().equals(CommitmentTypeIdentifier.proofOfApproval.getId())) {
            // Compared by OID string. An original signature must carry the proof-of-approval
            // commitment type.
            throw new LP7OriginalSignatureException("Invalid commitment type indication.");
        }
    }

    public String getSpecialMention() {
        return this.specialMention;
    }

    /**
     * Accept method.
     */
    public void visit(final LP7Visitor lp7Visitor) {
        lp7Visitor.caseLP7OriginalSignature(this);
    }
}
