/*
 * Reads a PKCS#7/CMS SignerInfo into fields in the constructor: the digest and encryption
 * algorithm identifiers, the encrypted digest, a set of signed attributes that must all be
 * present, an optional timestamp token and a required transaction token. Any missing required
 * attribute stops construction with LP7SignatureException, so a built object always has these
 * fields set. The package-private verify methods then check the certificates, the timestamp token,
 * the transaction token and the signature each on their own. verifySignature hands the content
 * checks to the subclass's verifySignedAttributes before it checks the signature value
 * cryptographically. The protected fields are set here before any subclass constructor code runs,
 * so subclasses can read them.
 */
package com.tordafen.lp7.cluster;

import com.tordafen.lp7.LP7Signature;
import com.tordafen.lp7.LP7TimeStampToken;
import com.tordafen.lp7.LP7TransactionToken;
import com.tordafen.lp7.exceptions.LP7CertificateVerificationException;
import com.tordafen.lp7.exceptions.LP7Exception;
import com.tordafen.lp7.exceptions.LP7SignatureException;
import com.tordafen.lp7.exceptions.LP7SignatureVerificationException;
import com.tordafen.lp7.exceptions.LP7TimeStampTokenVerificationException;
import com.tordafen.lp7.exceptions.LP7TransactionTokenVerificationException;
import com.tordafen.lp7.exceptions.TSPException;

import java.io.ByteArrayOutputStream;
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
import java.util.Date;
import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.CommitmentTypeIndication;
import org.bouncycastle.asn1.esf.ESFAttributes;
import org.bouncycastle.asn1.esf.SignerLocation;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.ess.OtherSigningCertificate;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * This class abstracts common properties and behaviors of a signature.
 */
abstract class AbstractSignature implements LP7Signature {

  // common attributes from the PKCS#7 signer info 
  private String signatureType;
  /**
   * Taken from the DER integer with intValue, so only the low 32 bits of a larger value are kept.
   */
  private int signatureVersion;
  private SignerInfo signerInfo;

  private AlgorithmIdentifier digestAlgorithm;
  private AlgorithmIdentifier digestEncryptionAlgorithm;

  private byte[] encryptedDigest;
  /**
   * Element 0 is treated as the signer certificate by verifyCertificates, verifySignature and
   * getCertificate, so the array must be non-empty and hold an X509Certificate there. The
   * constructor stores the caller's array as is, not a copy.
   */
  private Certificate[] certificatePath;

  /**
   * Each holds only the first OtherCertID from its OtherSigningCertificate attribute.
   * verifyCertificates checks the first against the signer certificate, and verifyTransactionToken
   * checks the second against the transaction token's certificate.
   */
  private OtherCertID otherSignerCertID;
  private OtherCertID otherTranCertID;

  // 'signed attributes' from the signer info
  private Date signingTime;
  private LP7SignerLocation signerLocation;

  // 'unsigned attributes' from the signer info
  protected TSPTimeStampToken timeStampToken;
  /**
   * Non-null once construction succeeds, because extractUnsignedAttributes throws when it is
   * absent; timeStampToken stays null when no timestamp attribute is present.
   */
  protected TransactionToken transactionToken;
  // further 'signed attributes' from the signer info
  protected DERObjectIdentifier commitmentTypeId;
  protected int signatureIndex;

  /**
   * Looks up each attribute by its OID and reads only the first value in that attribute's value
   * set. The checks run in a fixed order, so when several attributes are missing, the first one in
   * this order names the exception.
   */
  private void extractSignedAttributes(SignerInfo signerInfo)
  throws LP7Exception {

    Attribute signedAttribute = null;
    AttributeTable signedAttributeTable;
    Hashtable signedAttributes;
    
    if (signerInfo.getAuthenticatedAttributes() == null) {
      throw new LP7SignatureException("No signed attributes");
    }

    signedAttributeTable = new AttributeTable(signerInfo.getAuthenticatedAttributes());
    signedAttributes = signedAttributeTable.toHashtable();
    
    signedAttribute = (Attribute) signedAttributes.get(LP7ObjectIdentifiers.id_lp7_aa_signatureType);
    if (signedAttribute == null) {
        throw new LP7SignatureException("No signatureType found in signed attributes.");
    }    
    DERObjectIdentifier derOID = DERObjectIdentifier.getInstance(signedAttribute.getAttrValues().getObjectAt(0).getDERObject());
    signatureType = derOID.getId();
    
    signedAttribute = (Attribute) signedAttributes.get(LP7ObjectIdentifiers.id_lp7_aa_signatureVersion);
    if (signedAttribute == null) {
        throw new LP7SignatureException("No signatureVersion found in signed attributes.");
    }
    DERInteger lp7Version = DERInteger.getInstance(signedAttribute.getAttrValues().getObjectAt(0).getDERObject());
    signatureVersion = lp7Version.getValue().intValue();

    signedAttribute = (Attribute) signedAttributes.get(CMSAttributes.signingTime);
    if (signedAttribute == null) {
      throw new LP7SignatureException("No signing time found in signed attributes.");
    }
    Time time = Time.getInstance(signedAttribute.getAttrValues().getObjectAt(0).getDERObject());
    signingTime = time.getDate();

    signedAttribute = (Attribute) signedAttributes.get(ESFAttributes.signerLocation);
    if (signedAttribute == null) {
      throw new LP7SignatureException("No signer location found in signed attributes.");
    }
    SignerLocation signerLocation = SignerLocation.getInstance(signedAttribute.getAttrValues().getObjectAt(0).getDERObject());
    this.signerLocation = new LP7SignerLocation(signerLocation);

    signedAttribute = (Attribute) signedAttributes.get(ESFAttributes.commitmentType);
    if (signedAttribute == null) {
      throw new LP7SignatureException("No commitment type indication found in signed attributes.");
    }    
    CommitmentTypeIndication commitmentTypeIndication = 
      CommitmentTypeIndication.getInstance(signedAttribute.getAttrValues().getObjectAt(0).getDERObject());
    commitmentTypeId = commitmentTypeIndication.getCommitmentTypeId();

    signedAttribute = (Attribute) signedAttributes.get(PKCSObjectIdentifiers.id_aa_otherSigCert);
    if (signedAttribute == null) {
      throw new LP7SignatureException("No other signing certificate found in signed attributes.");
    }
    OtherSigningCertificate signingCertificate =
      OtherSigningCertificate.getInstance(signedAttribute.getAttrValues().getObjectAt(0).getDERObject());
    // Any further OtherCertID entries are ignored; an empty certs array would throw
    // ArrayIndexOutOfBoundsException here.
    otherSignerCertID = signingCertificate.getCerts()[0];  
    
    // The signature policy identifier is only required to be present; its value is neither parsed
    // nor stored.
    signedAttribute = (Attribute) signedAttributes.get(PKCSObjectIdentifiers.id_aa_sigPolicyId);
    if (signedAttribute == null) {
      throw new LP7SignatureException("No signature policy identifier found in signed attributes.");
    }
    
    signedAttribute = (Attribute) signedAttributes.get(LP7ObjectIdentifiers.id_lp7_aa_signingTranCertificate);
    if (signedAttribute == null) {
      throw new LP7SignatureException("No signing tran certificate found in signed attributes.");
    }
    OtherSigningCertificate signingTranCertificate =
      OtherSigningCertificate.getInstance(signedAttribute.getAttrValues().getObjectAt(0).getDERObject());
    otherTranCertID = signingTranCertificate.getCerts()[0];
    
    signedAttribute = (Attribute) signedAttributes.get(LP7ObjectIdentifiers.id_lp7_aa_signatureIndex);
    if (signedAttribute == null) {
      throw new LP7SignatureException("No signature index found in signed attributes.");
    }    
    DERInteger derInteger = DERInteger.getInstance(signedAttribute.getAttrValues().getObjectAt(0).getDERObject());
    signatureIndex = derInteger.getValue().intValue();
  }

  /**
   * The timestamp token is optional and the transaction token is mandatory, so a SignerInfo with
   * unsigned attributes but no transaction token is rejected.
   */
  private void extractUnsignedAttributes(SignerInfo signerInfo)
  throws NoSuchProviderException, TSPException, LP7Exception {

    Attribute unsignedAttribute = null;
    AttributeTable unsignedAttributeTable;
    Hashtable unsignedAttributes;
    
    if (signerInfo.getUnauthenticatedAttributes() == null) {
      throw new LP7SignatureException("No unsigned attributes.");
    }

    unsignedAttributeTable = new AttributeTable(signerInfo.getUnauthenticatedAttributes());
    unsignedAttributes = unsignedAttributeTable.toHashtable();

    unsignedAttribute = (Attribute) unsignedAttributes.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
    if (unsignedAttribute != null) {
      ContentInfo timeStampContentInfo = 
        ContentInfo.getInstance(unsignedAttribute.getAttrValues().getObjectAt(0).getDERObject());
      timeStampToken = new TSPTimeStampToken(timeStampContentInfo);
    }

    unsignedAttribute = (Attribute) unsignedAttributes.get(LP7ObjectIdentifiers.id_lp7_ua_signatureTransactionToken);
    if (unsignedAttribute == null) {
      throw new LP7SignatureException("No transaction token found in unsigned attributes.");
    }
    ContentInfo transactionContentInfo = 
      ContentInfo.getInstance(unsignedAttribute.getAttrValues().getObjectAt(0).getDERObject());
    transactionToken = new TransactionToken(transactionContentInfo);
  }

  /**
   * Passes null through unchanged, so the parameter getters return null when an algorithm
   * identifier has no parameters; otherwise it returns the object's ASN.1 encoding.
   */
  private byte[] encodeObject(DEREncodable object) throws IOException {

    if (object != null) {
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      ASN1OutputStream aOut = new ASN1OutputStream(bOut);
      aOut.writeObject(object);
      return bOut.toByteArray();
    } else {
      return null;
    }
  }

  /**
   * Signed attributes are parsed before unsigned ones, so a SignerInfo that lacks both reports the
   * signed-attribute error. Both extract methods are private, so a subclass's private method of
   * the same name does not replace them here.
   */
  AbstractSignature(SignerInfo signerInfo, Certificate[] certificatePath)
  throws NoSuchProviderException, TSPException, LP7Exception {
    
    this.signerInfo = signerInfo;
    this.digestAlgorithm = signerInfo.getDigestAlgorithm();
    this.digestEncryptionAlgorithm = signerInfo.getDigestEncryptionAlgorithm();
    // These raw signature bytes also feed the timestamp imprint check and the transaction token
    // check.
    this.encryptedDigest = signerInfo.getEncryptedDigest().getOctets();
    this.certificatePath = certificatePath;

    extractSignedAttributes(signerInfo);
    extractUnsignedAttributes(signerInfo);
  }

  SignerInfo toSignerInfo() {
      return signerInfo;
  }
    
  /**
   * When verifySignature calls this, signedContent is the digest of the caller's signed content
   * under the signer's digest algorithm, or null if there was none, not the raw bytes.
   */
  abstract void verifySignedAttributes(DERObjectIdentifier contentTypeOID, byte[] hashContent, byte[] signedContent)
  throws LP7SignatureException;

  /**
   * First matches the signer certificate against the OtherCertID kept from the signed attributes,
   * then validates the whole path. Any exception from either step is wrapped with this signature
   * attached, and the first failure stops the checks.
   */
  void verifyCertificates()
  throws LP7Exception {

    try {
      LP7Verificator.verifyOtherCertID(
        (X509Certificate) certificatePath[0], otherSignerCertID);
    } catch (Exception e) {
      throw new LP7CertificateVerificationException("Invalid signer certificate found.", this, e);
    }

    try {
      LPCertUtil.verifyCertificatePath(certificatePath);
    } catch (Exception e) {
      throw new LP7CertificateVerificationException("Invalid signer certificate path.", this, e);
    }
  }
  
  /**
   * Does nothing when there is no timestamp token. Otherwise it verifies the token, then digests
   * the encrypted digest with the algorithm given by the token's message imprint OID. For example,
   * with a SHA-256 imprint, the SHA-256 of the signature bytes must equal the imprint digest. This
   * ties the token to this signature value, not to the content.
   */
  void verifyTimeStampToken() throws NoSuchProviderException,
      NoSuchAlgorithmException, TSPException, LP7Exception {
    if (timeStampToken != null) {
      try {
        timeStampToken.verify();
      } catch (Exception e) {
        throw new LP7TimeStampTokenVerificationException("Invalid timestamp token verification.", this, e);
      }
      String digestAlgorithmName = LP7Crypto
          .getDigestAlgorithmName(timeStampToken.getTimeStampInfo()
              .getMessageImprintAlgOID());
      // Both "BC" getInstance calls need the Bouncy Castle provider to be registered; otherwise
      // NoSuchProviderException is thrown to the caller unwrapped.
      MessageDigest messageDigest = MessageDigest.getInstance(
          digestAlgorithmName, "BC");
      byte[] signatureHash = messageDigest.digest(encryptedDigest);
      if (!MessageDigest.isEqual(
          timeStampToken.getTimeStampInfo().getMessageImprintDigest(),
          signatureHash)) {
        throw new LP7TimeStampTokenVerificationException(
            "Timestamp token doesn't correspond to this signature.", this);
      }
    }
  }

  /**
   * Relies on transactionToken being non-null, which construction guarantees. The certificate ID
   * match runs before the token's own verification, which receives the encrypted digest and the
   * full unsigned attribute set.
   */
  void verifyTransactionToken()
  throws LP7Exception {
    try {
      LP7Verificator.verifyOtherCertID(
        transactionToken.getCertificate(), otherTranCertID);
    } catch (Exception e) {
      throw new LP7TransactionTokenVerificationException("Transaction token doesn't correspond to this signature.", this, e);
    }

    try {
      transactionToken.verify(encryptedDigest, signerInfo.getUnauthenticatedAttributes());
    } catch (Exception e) {
      throw new LP7TransactionTokenVerificationException("Invalid transaction token verification.", this, e);
    } 
  }
  
  /**
   * The algorithm names and the Signature instance are resolved outside the try, so
   * NoSuchAlgorithmException and NoSuchProviderException reach the caller unwrapped. Inside the
   * try, the subclass attribute check runs before the cryptographic check, so an attribute
   * mismatch is reported even when the signature itself would also fail.
   */
  void verifySignature(DERObjectIdentifier contentTypeOID, byte[] hashContent, byte[] signedContent)
  throws NoSuchAlgorithmException, NoSuchProviderException, LP7Exception {

    //Use Bouncy Castle Crypto Provider
    // 1) get the digest with encryption algorithm
    String encryptionAlgoritmName = LP7Crypto.getEncryptionAlgorithmName(getEncryptionAlgorithmOID());
    String digestWithEncryptionAlgorithmName = 
      LP7Crypto.getDigestWithSignatureAlgorithmName(getDigestAlgorithmOID(), encryptionAlgoritmName);
        
    // 2) Get Public Key from Certificate 
    PublicKey publicKey = certificatePath[0].getPublicKey();

    // 3) Get the signature
    Signature signature = Signature.getInstance(digestWithEncryptionAlgorithmName, "BC");

    try {
      byte[] hashSignatureSigned = null;
      // A null signedContent skips hashing and passes null on to the subclass.
      if (signedContent != null) {
        String digestAlgorithmName = LP7Crypto.getDigestAlgorithmName(this.getDigestAlgorithmOID());
        MessageDigest messageDigest = MessageDigest.getInstance(digestAlgorithmName, "BC");
        hashSignatureSigned = messageDigest.digest(signedContent);
      }
      verifySignedAttributes(contentTypeOID, hashContent, hashSignatureSigned);

      signature.initVerify(publicKey);
      // The signature covers the DER encoding of the signed attribute set, not the content itself;
      // the content is bound only through attributes such as the message digest that the subclass
      // compares.
      signature.update(signerInfo.getAuthenticatedAttributes().getEncoded());
      if (!signature.verify(this.getEncryptedDigest())) {
        throw new LP7SignatureVerificationException("Invalid signature verification.", this);
      }
    } catch (InvalidKeyException invalidKeyException) {
      throw new LP7SignatureVerificationException("Public key not appropriate to this signature", this, invalidKeyException);
    } catch (IOException ioe) {
      throw new LP7SignatureVerificationException("Can't process DER signed attributes", this, ioe);
    } catch (SignatureException signatureException) {
      throw new LP7SignatureVerificationException("Invalid signature format", this, signatureException);
    }
  }

  public String getSignatureType() {
    return signatureType;
  }

  public int getSignatureVersion() {
    return signatureVersion;
  }

  public String getDigestAlgorithmOID() {
    return digestAlgorithm.getObjectId().getId();
  }

  /**
   * Turns the checked IOException into an unchecked RuntimeException that carries the original
   * exception's text.
   */
  public byte[] getDigestAlgorithmParams() {
    try {
      return encodeObject(digestAlgorithm.getParameters());
    } catch (IOException ioe) {
      throw new RuntimeException(new StringBuffer("Exception getting digest parameters ")
          .append(ioe).toString());
    }
  }

  public String getEncryptionAlgorithmOID() {
    return digestEncryptionAlgorithm.getObjectId().getId();
  }

  public byte[] getEncryptionAlgorithmParams() {
    try {
      return encodeObject(digestEncryptionAlgorithm.getParameters());
    } catch (IOException ioe) {
      throw new RuntimeException(new StringBuffer("Exception getting digest encryption parameters ")
          .append(ioe).toString());
    }
  }

  /**
   * Returns the stored array itself, so callers that change it change this object's value.
   */
  public byte[] getEncryptedDigest() {
    return encryptedDigest;
  }

  /**
   * Throws ClassCastException if the first certificate is not an X509Certificate.
   */
  public X509Certificate getCertificate() {
    return (X509Certificate) this.certificatePath[0];
  }
  
  public Certificate[] getCertificatePath() {
    return this.certificatePath;
  }

  public Date getSigningTime() {
    return signingTime;
  }

  public LP7SignerLocation getSignerLocation() {
    return signerLocation;
  }

  public int getSignatureIndex() {
    return signatureIndex;
  }

  public LP7TimeStampToken getTimeStampToken() {
    return timeStampToken;
  }

  public LP7TransactionToken getTransactionToken() {
    return transactionToken;
  }


}
