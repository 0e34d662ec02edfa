/*
 * Extends the common signature parsing for appellation signatures. It additionally reads the
 * content type, the content message digest, the content identifier and an optional content file
 * information attribute. From these it derives an "original number": the digest named by
 * LP7Crypto.DIGEST_SHA1 over the content identifier octets followed by the transaction token's
 * signature imprint digest. verifySignedAttributes requires the expected content type, an equal
 * content hash and the proof-of-creation commitment type.
 */
package com.tordafen.lp7.cluster;

import com.tordafen.lp7.LP7AppellationSignature;
import com.tordafen.lp7.LP7Visitor;
import com.tordafen.lp7.exceptions.LP7AppellationSignatureException;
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
import org.bouncycastle.asn1.ess.ContentIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.util.encoders.Hex;

final class AppellationSignature extends AbstractSignature implements LP7AppellationSignature {

  /**
   * Holds the appellation signature type OID as a dotted string.
   */
  public final static String SIGNATURE_TYPE =
    LP7ObjectIdentifiers.id_lp7_st_appellationSignature.getId();
  public final static int VERSION = 1;

  private DERObjectIdentifier contentType;
  private byte[] messageDigest;
  private byte[] originalNumber;
  /**
   * Null when the content file information attribute is absent; it is package-private, not
   * private.
   */
  LP7ContentFileInformation contentFileInformation;

  /**
   * Private, so it does not override the superclass method of the same name; the constructor calls
   * it after super has finished. By then the superclass has confirmed that the authenticated
   * attributes are non-null and has set transactionToken, which the original number needs. The
   * attribute table is parsed again because the superclass keeps no table.
   */
  private void extractSignedAttributes(SignerInfo signerInfo)
  throws LP7SignatureException {

    AttributeTable signedAttributeTable = 
      new AttributeTable(signerInfo.getAuthenticatedAttributes());
    Hashtable signedAttributes = signedAttributeTable.toHashtable();

    Attribute signedAttribute = (Attribute) signedAttributes.get(CMSAttributes.contentType);
    if (signedAttribute == null) {
      throw new LP7AppellationSignatureException("No content type id found in signed attributes.");
    }
    // These two values are cast directly rather than through getInstance, so a value of another
    // ASN.1 type throws ClassCastException instead of LP7AppellationSignatureException.
    contentType = (DERObjectIdentifier) signedAttribute.getAttrValues().getObjectAt(0);

    signedAttribute = (Attribute) signedAttributes.get(CMSAttributes.messageDigest);
    if (signedAttribute == null) {
      throw new LP7AppellationSignatureException("No hash for content found in signed attributes.");
    }
    messageDigest = 
      ((ASN1OctetString) signedAttribute.getAttrValues().getObjectAt(0)).getOctets();

    signedAttribute = (Attribute) signedAttributes.get(PKCSObjectIdentifiers.id_aa_contentIdentifier);
    if (signedAttribute == null) {
      throw new LP7AppellationSignatureException("No content idenfitifer found in signed attributes.");
    }
    ContentIdentifier contentIdentifierValue =
      ContentIdentifier.getInstance(signedAttribute.getAttrValues().getObjectAt(0).getDERObject());

    // The order of the updates matters: content identifier octets first, then the imprint digest,
    // and swapping them gives a different number. Any failure here, such as a missing provider,
    // becomes the same LP7AppellationSignatureException. The local messageDigest hides the field
    // of the same name.
    try {
      MessageDigest messageDigest = MessageDigest
          .getInstance(LP7Crypto
              .getDigestAlgorithmName(LP7Crypto.DIGEST_SHA1), "BC");
      messageDigest.update(contentIdentifierValue.getValue().getOctets());
      messageDigest.update(transactionToken.getSignatureImprintDigest());
      originalNumber = messageDigest.digest();
    } catch (Exception e) {
      throw new LP7AppellationSignatureException(
          "Can't create the original number.");
    }

    signedAttribute = (Attribute) signedAttributes.get(LP7ObjectIdentifiers.id_lp7_aa_contentFileInformation);
    if (signedAttribute != null) {
      contentFileInformation = 
        new LP7ContentFileInformation(ContentFileInformation.getInstance(
            signedAttribute.getAttrValues().getObjectAt(0).getDERObject()));
    }
  }

  AppellationSignature(SignerInfo signerInfo, Certificate[] certificatePath)
  throws NoSuchProviderException, TSPException, LP7Exception {
    super(signerInfo, certificatePath);
    extractSignedAttributes(signerInfo);
  }

  public byte[] getOriginalNumber() {
    return originalNumber;
  }

  /**
   * Hex-encodes the bytes, two characters per byte, so the bytes 0x0a and 0xff become "0aff".
   */
  public String getOriginalNumberHex() {
      return new String(Hex.encode(originalNumber));
  }
  
  public LP7ContentFileInformation getContentFileInformation() {
    return contentFileInformation;
  }

  /**
   * hashContent is compared with the content digest stored in the signed attributes. The
   * commitment type is compared by dotted OID string, so any commitment other than proof of
   * creation is rejected.
   */
  void verifySignedAttributes(DERObjectIdentifier contentTypeOID, byte[] hashContent, byte[] signedContent)
  throws LP7SignatureException {

    if (!contentTypeOID.equals(contentType)) {
      throw new LP7AppellationSignatureException("ContentType in signed attributes different.");
    }
    
    if (!MessageDigest.isEqual(hashContent, messageDigest)) {
      throw new LP7AppellationSignatureException("Content hash found in signed attributes different.");
    }  

    if (!commitmentTypeId.getId().equals(CommitmentTypeIdentifier.proofOfCreation.getId())) {
      throw new LP7AppellationSignatureException("Invalid commitment type indication.");
    }  
  }

  /**
   * Double dispatch: passes itself to the visitor's appellation-specific case.
   */
  public void visit(LP7Visitor visitor) {
    visitor.caseLP7AppellationSignature(this);
  }
}
