/*
 * Builds the CMS SignerInfo structures for LP7 documents: the appellation signature that creates a
 * document, original signatures attached under it, and countersignatures attached under an
 * existing signature. Each entry point checks the certificate paths and picks the first requested
 * digest algorithm that the "BC" provider implements. It then fills a vector of signed attributes
 * through the add* helpers, signs their DER encoding in doSign, and computes the unsigned
 * attributes (timestamp token, transaction token) over the resulting signature value. Last, it
 * rebuilds the SignerInfo with those unsigned attributes and places it in the signature tree.
 * create must run before addOriginalSignature, because the latter reads the root signature and the
 * signature count that create puts in the document; both add methods then update the document's
 * digest-algorithm set, certificate set and signature count.
 */
package com.tordafen.lp7.cluster;

import com.tordafen.lp7.exceptions.LP7InvalidCertificatePathException;
import com.tordafen.lp7.LP7AppellationSignature;
import com.tordafen.lp7.LP7Document;
import com.tordafen.lp7.LP7SignatureTreeNode;
import com.tordafen.lp7.LP7TimeStampProtocolParams;
import com.tordafen.lp7.exceptions.LP7Exception;
import com.tordafen.lp7.exceptions.LP7SignatureException;
import com.tordafen.lp7.exceptions.TSPException;
import com.tordafen.lp7.exceptions.TSPValidationException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.ConnectException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.BERConstructedOctetString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.CommitmentTypeIdentifier;
import org.bouncycastle.asn1.esf.CommitmentTypeIndication;
import org.bouncycastle.asn1.esf.ESFAttributes;
import org.bouncycastle.asn1.ess.ContentIdentifier;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.ess.OtherSigningCertificate;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;

/**
 * Has no fields and only static members, so it keeps no state between calls; all state lives in
 * the attribute vectors and the Document passed in.
 */
class LP7Signatory {

    /**
     * Appends the LP7 signature-type attribute, whose single value is an OID built from the dotted
     * string given, so signatureType must be a valid dotted OID string.
     */
    static void addSignatureType(ASN1EncodableVector signedAttributes,
                                 String signatureType) {
        signedAttributes
                    .add(new Attribute( LP7ObjectIdentifiers.id_lp7_aa_signatureType,
                                        new DERSet( new DERObjectIdentifier(signatureType) ) ) );
    }


    /**
     * Appends the LP7 signature-version attribute as a single DER INTEGER holding the version
     * number.
     */
    static void addSignatureVersion(ASN1EncodableVector signedAttributes,
                                    int version) {
        signedAttributes
                    .add(new Attribute( LP7ObjectIdentifiers.id_lp7_aa_signatureVersion,
                                        new DERSet( new DERInteger(version) ) ) );
    }


    /**
     * Appends the CMS contentType attribute; create passes PKCSObjectIdentifiers.data, and the
     * original and countersignature paths add no contentType at all.
     */
    static void addContentType(ASN1EncodableVector signedAttributes,
                               DERObjectIdentifier contentType) {
        signedAttributes
                    .add(new Attribute( CMSAttributes.contentType,
                                        new DERSet( contentType ) ) );
    }


    /**
     * Hashes the whole content array with the named algorithm from the "BC" provider and stores
     * the hash as the CMS messageDigest value. The name must be a JCA digest name, such as one
     * returned by getImplementDigestAlgorithmName. Any failure, including an unknown algorithm or
     * provider, is wrapped in LP7SignatureException.
     */
    static void addMessageDigest(ASN1EncodableVector signedAttributes,
                                 String digestAlgorithmName,
                                 byte[] content) throws LP7SignatureException {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(digestAlgorithmName, "BC");
            signedAttributes
                        .add(new Attribute( CMSAttributes.messageDigest,
                                            new DERSet( new DEROctetString( messageDigest.digest(content) ) ) ) );
        } catch (Exception e) {
            throw (new LP7SignatureException("Can't create messageDigest attribute.", e));
        }
    }


    /**
     * Takes the time from the local clock at the moment of the call, so the signing time is fixed
     * before doSign runs and is covered by the signature.
     */
    static void addSigningTime(ASN1EncodableVector signedAttributes) {
        signedAttributes
                    .add(new Attribute( CMSAttributes.signingTime,
                                        new DERSet( new Time( new Date() ) ) ) );
    }


    /**
     * Binds the signer certificate into the signed attributes by hashing its full DER encoding. A
     * verifier can then detect a certificate swapped after signing.
     */
    static void addOtherSigningCertificate(ASN1EncodableVector signedAttributes,
                                           X509Certificate certificate)
                                    throws NoSuchProviderException,
                                           LP7SignatureException {
        try {
            // The certificate hash is always SHA-256, whatever digest algorithm was chosen for the
            // signature itself.
            String digestAlgorithmOID = LP7Crypto.DIGEST_SHA256;
            MessageDigest messageDigest = MessageDigest.getInstance(LP7Crypto.getDigestAlgorithmName(digestAlgorithmOID),
                                                                    "BC");
            OtherCertID otherCertID = new OtherCertID(
                                                        new AlgorithmIdentifier(digestAlgorithmOID),
                                                        messageDigest.digest( certificate.getEncoded() ) );
            signedAttributes.add(new Attribute( PKCSObjectIdentifiers.id_aa_otherSigCert,
                                                new DERSet( new OtherSigningCertificate(otherCertID) ) ) );
        } catch (NoSuchAlgorithmException e) {
            throw (new LP7SignatureException("Can't find SHA-256 implementation.", e));
        } catch (CertificateEncodingException e) {
            throw (new LP7SignatureException("Exception processing certificate.", e));
        }
    }


    /**
     * Stores an ASN.1 NULL as the signature policy value rather than a policy identifier.
     */
    static void addSignaturePolicyIdentifierImplied(ASN1EncodableVector signedAttributes) {
        signedAttributes.add(new Attribute( PKCSObjectIdentifiers.id_aa_sigPolicyId,
                                            new DERSet( new DERNull() ) ) );
    }


    /**
     * Wraps the commitment type OID in a CommitmentTypeIndication with no qualifiers; create
     * passes proofOfCreation, and the other two entry points pass proofOfApproval.
     */
    static void addCommitmentTypeIndication(ASN1EncodableVector signedAttributes,
                                            DERObjectIdentifier commitmentTypeId) {
        CommitmentTypeIndication commitmentTypeIndication = new CommitmentTypeIndication(commitmentTypeId);
        signedAttributes.add(new Attribute( ESFAttributes.commitmentType,
                                            new DERSet(commitmentTypeIndication) ) );
    }


    /**
     * Builds a content identifier from the current time string, 20 random bytes and the caller's
     * text. A failure of SecureRandom.getInstance happens before the try block, so it propagates
     * as NoSuchAlgorithmException rather than being wrapped.
     */
    static void addContentIdentifier(ASN1EncodableVector signedAttributes,
                                     String userSpecificInformation) throws NoSuchAlgorithmException,
                                                                            LP7SignatureException {
        Time time = new Time( new Date() );
        byte[] bytes = new byte[20];
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        random.nextBytes(bytes);
        try {
            // The random bytes go through new String and back through getBytes, both with the
            // platform default charset. The identifier's exact bytes therefore depend on that
            // charset, and they differ on every call because of the time and the random part.
            String s = new StringBuffer().append(time.getTime()).append( new String(bytes) ).
                                                                     append(userSpecificInformation)
                                                                .toString();
            ContentIdentifier contentIdentifier = new ContentIdentifier( s.getBytes() );
            signedAttributes.add(new Attribute( PKCSObjectIdentifiers.id_aa_contentIdentifier,
                                                new DERSet(contentIdentifier) ) );
        } catch (Exception e) {
            throw (new LP7SignatureException("Can't create ContentIdentifier attribute.", e));
        }
    }


    /**
     * Appends the LP7 special-mention attribute built from the caller's text; callers add it only
     * when specialMention is non-null.
     */
    static void addSpecialMention(ASN1EncodableVector signedAttributes,
                                  String specialMention) {
        signedAttributes
                    .add(new Attribute( LP7ObjectIdentifiers.id_lp7_aa_specialMention,
                                        new DERSet( new SpecialMention(specialMention) ) ) );
    }


    /**
     * contentFileInformation must be non-null because its getter is called directly; create checks
     * for null before calling this.
     */
    static void addContentFileInformation(ASN1EncodableVector signedAttributes,
                                          LP7ContentFileInformation contentFileInformation) {
        signedAttributes.add(new Attribute( LP7ObjectIdentifiers.id_lp7_aa_contentFileInformation,
                                            new DERSet( contentFileInformation.getContentFileInformation() ) ) );
    }

    /**
     * signerLocation must be non-null because toSignerLocation is called on it; none of the entry
     * points check it before this call.
     */
    static void addSignerLocation(ASN1EncodableVector signedAttributes,
                                  LP7SignerLocation signerLocation) {
        signedAttributes.add(new Attribute( ESFAttributes.signerLocation,
                                            new DERSet( signerLocation.toSignerLocation() ) ) );
    }


    /**
     * Same SHA-256 certificate hash as addOtherSigningCertificate, but applied to the transaction
     * certificate and stored under the LP7 signing-transaction-certificate OID. This ties the
     * signed attributes to the certificate that later signs the transaction token.
     */
    static void addSigningTranCertificate(ASN1EncodableVector signedAttributes,
                                          X509Certificate certificate)
                                   throws NoSuchProviderException,
                                          LP7SignatureException {
        try {
            String digestAlgorithmOID = LP7Crypto.DIGEST_SHA256;
            MessageDigest messageDigest = MessageDigest.getInstance(LP7Crypto.getDigestAlgorithmName(digestAlgorithmOID),
                                                                    "BC");
            OtherCertID otherCertID = new OtherCertID(
                                                        new AlgorithmIdentifier(digestAlgorithmOID),
                                                        messageDigest.digest( certificate.getEncoded() ) );
            signedAttributes.add(new Attribute( LP7ObjectIdentifiers.id_lp7_aa_signingTranCertificate,
                                                new DERSet( new OtherSigningCertificate(otherCertID) ) ) );
        } catch (NoSuchAlgorithmException e) {
            throw (new LP7SignatureException("Can't find SHA-256 implementation.", e));
        } catch (CertificateEncodingException e) {
            throw (new LP7SignatureException("Exception processing certificate.", e));
        }
    }


    /**
     * Same hashing as addMessageDigest but stored under the LP7 messageDigestContent OID. Original
     * signatures use it to cover the document content, because their messageDigest attribute
     * covers the appellation signature value instead.
     */
    static void addMessageDigestContent(ASN1EncodableVector signedAttributes,
                                        String digestAlgorithmName,
                                        byte[] content) throws LP7SignatureException {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(digestAlgorithmName, "BC");
            signedAttributes
                        .add(new Attribute( LP7ObjectIdentifiers.id_lp7_aa_messageDigestContent,
                                            new DERSet( new DEROctetString( messageDigest.digest(content) ) ) ) );
        } catch (Exception e) {
            throw (new LP7SignatureException("Can't create messageDigestContent attribute.", e));
        }
    }


    /**
     * Records the signature's position in the document: 0 for the appellation signature, and the
     * document's current signature count for each later one.
     */
    static void addSignatureIndex(ASN1EncodableVector signedAttributes,
                                  int signatureIndex) {
        signedAttributes
                    .add(new Attribute( LP7ObjectIdentifiers.id_lp7_aa_signatureIndex,
                                        new DERSet( new DERInteger(signatureIndex) ) ) );
    }


    /**
     * Adds a timestamp over the signature value, so it has to be called after doSign. With null
     * tspParams it returns without adding anything, and the signature simply has no timestamp.
     */
    static void addTimeStampToken(ASN1EncodableVector unsignedAttributes,
                                  byte[] signature,
                                  LP7TimeStampProtocolParams tspParams)
                           throws IOException,
                                  NoSuchProviderException,
                                  NoSuchAlgorithmException,
                                  ConnectException,
                                  TSPException,
                                  LP7Exception {

        if (tspParams == null)
            return;
        // The timestamp hash uses the digest algorithm named in tspParams, which can differ from
        // the signer's digest algorithm.
        String digestAlgorithmName = LP7Crypto.getDigestAlgorithmName( tspParams.getDigestAlgorithmOID() );
        MessageDigest messageDigest = MessageDigest.getInstance(digestAlgorithmName, "BC");
        byte[] hash = messageDigest.digest(signature);
        TSPTimeStampToken token = TSPEngine.requestTimeStampToken(tspParams, hash);
        // The token's own signature is checked first. The imprint comparison then makes sure the
        // server stamped this exact hash and not some other request.
        token.verify(); // verify token signature
        if (!MessageDigest.isEqual( token.getTimeStampInfo().getMessageImprintDigest(), hash) ) {
            throw (new TSPValidationException("Token doesn't correspond to the signature timestamped."));
        }
        // The token's ContentInfo becomes the single value of the standard signatureTimeStampToken
        // unsigned attribute.
        unsignedAttributes.add(new Attribute( PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                                              new DERSet( token.getContentInfo() ) ) );
    }


    /**
     * Generates a transaction token over the signature value with the transaction key and
     * certificate path, then appends it as an unsigned attribute.
     */
    static void addTransactionToken(ASN1EncodableVector unsignedAttributes,
                                    PrivateKey privateKey,
                                    Certificate[] certificates,
                                    Provider signatureProvider,
                                    String[] digestAlgorithms,
                                    LP7SignerLocation signerLocation,
                                    byte[] signature)
                             throws IOException,
                                    SignatureException,
                                    InvalidKeyException,
                                    NoSuchProviderException,
                                    NoSuchAlgorithmException,
                                    CertificateEncodingException,
                                    LP7Exception {

        TransactionTokenFactory tokenFactory = new TransactionTokenFactory();
        // The unsigned-attribute vector is handed to the factory before the token attribute is
        // appended, so the factory sees any timestamp token already added by addTimeStampToken.
        TransactionToken token = tokenFactory.generate( privateKey,
                                                        certificates,
                                                        signatureProvider,
                                                        digestAlgorithms,
                                                        signerLocation,
                                                        signature,
                                                        unsignedAttributes,
                                                        "0.0",
                                                            BigInteger.valueOf(0),
                                                            null,
                                                        null);
        unsignedAttributes
                    .add(new Attribute( LP7ObjectIdentifiers.id_lp7_ua_signatureTransactionToken,
                                        new DERSet( token.getContentInfo() ) ) );


    }


    /**
     * Returns the JCA name of the first entry in digestAlgorithms, given as OIDs in the order
     * supplied, whose digest the named provider can create. For example, with an OID the provider
     * lacks followed by the SHA-256 OID, the first is skipped and the SHA-256 name is returned. It
     * returns null when the array is null or empty, when every entry is null, or when none of them
     * is available.
     */
    static String getImplementDigestAlgorithmName(String[] digestAlgorithms,
                                                  String provider) {
        String signerDigestAlgName = null;
        if (digestAlgorithms != null) {
            for (int i = 0; i < digestAlgorithms.length; i++) {
                if (digestAlgorithms[i] != null) {
                    String digestAlgorithmName = LP7Crypto.getDigestAlgorithmName( digestAlgorithms[i] );
                    try {
                        // The instance is created only to probe availability and is thrown away;
                        // any exception from it means this candidate is skipped.
                        MessageDigest.getInstance(digestAlgorithmName, provider);
                        signerDigestAlgName = digestAlgorithmName;
                        break;
                    } catch (Exception e) {
                        // algorithm not available from this provider, try the next one
                    }
                }
            }
        }
        return signerDigestAlgName;
    }

    /**
     * Signs the DER encoding of the signed-attribute set and returns a SignerInfo with no unsigned
     * attributes; callers rebuild it once the timestamp and transaction token exist. The provider
     * falls back to "BC" when signerSignatureProvider is null.
     */
    static SignerInfo doSign(PrivateKey signerPrivateKey,
                             X509Certificate signerCertificate,
                             Provider signerSignatureProvider,
                             String signerDigestAlgName,
                             DERSet signedAttributes) throws IOException,
                                                              SignatureException,
                                                              InvalidKeyException,
                                                              NoSuchProviderException,
                                                              NoSuchAlgorithmException,
                                                              CertificateEncodingException {

        // The digest AlgorithmIdentifier always carries an explicit NULL parameter.
        String signerDigestAlgOID = LP7Crypto.getDigestAlgorithmOID(signerDigestAlgName);
        AlgorithmIdentifier digestAlgorithmId = new AlgorithmIdentifier(
                                                                            new DERObjectIdentifier(signerDigestAlgOID),
                                                                            new DERNull() );
        // The certificate's public key and the private key must report the same algorithm name,
        // ignoring case; an RSA certificate paired with a DSA key, for example, fails here with
        // SignatureException.
        String signerEncryptionAlgName = signerCertificate.getPublicKey().getAlgorithm();
        if (!signerEncryptionAlgName.equalsIgnoreCase( signerPrivateKey.getAlgorithm() ) ) {
            throw new SignatureException("Invalid keypair.");
        }
        // A DSA key combined with any digest but SHA-1, for example SHA-256, is rejected with an
        // unchecked IllegalArgumentException instead of a SignatureException.
        if ("DSA".equalsIgnoreCase(signerEncryptionAlgName) &&
            !signerDigestAlgOID.equals(LP7Crypto.DIGEST_SHA1) ) {
            throw new IllegalArgumentException("Can't mix DSA with anything but SHA1.");
        }
        AlgorithmIdentifier encryptionAlgorithmId = null;
        String signerEncryptionAlgOID = LP7Crypto.getEncryptionAlgorithmOID(signerEncryptionAlgName);
        // DSA algorithm identifiers are written with parameters absent, while every other key
        // algorithm gets an explicit NULL parameter.
        if (signerEncryptionAlgOID.equals(LP7Crypto.ENCRYPTION_DSA)) {
            encryptionAlgorithmId = new AlgorithmIdentifier( new DERObjectIdentifier(signerEncryptionAlgOID) );
        } else {
            encryptionAlgorithmId = new AlgorithmIdentifier(
                                                            new DERObjectIdentifier(signerEncryptionAlgOID),
                                                            new DERNull() );
        }
        // The JCA signature name is derived from the digest OID and the key algorithm name, for
        // example SHA-256 with RSA.
        String digestWithEncryptionAlgorithmName = LP7Crypto.getDigestWithSignatureAlgorithmName(
                                                                                                    signerDigestAlgOID,
                                                                                                signerEncryptionAlgName);
        Signature signature = null;
        if (signerSignatureProvider == null) {
            signature = Signature.getInstance(digestWithEncryptionAlgorithmName, "BC");
        } else {
            signature = Signature.getInstance(digestWithEncryptionAlgorithmName, signerSignatureProvider);
        }
        signature.initSign(signerPrivateKey);
        // The same DERSet object is both signed here and stored in the SignerInfo, so a verifier
        // that re-encodes the stored attributes gets exactly the bytes that were signed.
        signature.update( signedAttributes.getEncoded() );

        ASN1OctetString encryptionDigest = new DEROctetString( signature.sign() );

        // The issuer name and serial number are read by parsing the certificate's TBS bytes into
        // Bouncy Castle's ASN.1 structure, so they keep the form in which they are encoded in the
        // certificate.
        ByteArrayInputStream byteArrayInput = new ByteArrayInputStream(
                                                                                    signerCertificate
                                                                                                .getTBSCertificate() );
        ASN1InputStream asn1Input = new ASN1InputStream(byteArrayInput);
        TBSCertificateStructure tbs = TBSCertificateStructure.getInstance( asn1Input.readObject() );
        IssuerAndSerialNumber encSid = new IssuerAndSerialNumber(
                                                                    tbs.getIssuer(),
                                                                    tbs.getSerialNumber().getValue() );
        // The unsigned attributes are null at this point.
        return new SignerInfo(
                                new SignerIdentifier(encSid),
                                digestAlgorithmId,
                                signedAttributes,
                                encryptionAlgorithmId,
                                encryptionDigest,
                                null);
    }


    /**
     * Creates a new document whose only signature is the appellation signature over content, with
     * signature index 0. Both certificate paths must be non-empty, with the signer's
     * X509Certificate at index 0, because element 0 is cast and used as the signing and
     * transaction certificate.
     */
    static LP7Document create(byte[] content,
                              PrivateKey appellationPrivateKey,
                              Certificate[] appellationCertificatePath,
                              Provider appellationSignatureProvider,
                              String[] appellationDigestAlgorithms,
                              PrivateKey transactionPrivateKey,
                              Certificate[] transactionCertificatePath,
                              Provider transactionSignatureProvider,
                              String[] transactionDigestAlgorithms,
                              LP7SignerLocation appellationSignerLocation,
                              LP7ContentFileInformation contentFileInformation,
                              LP7TimeStampProtocolParams tspParams)
                       throws IOException,
                              SignatureException,
                              InvalidKeyException,
                              NoSuchProviderException,
                              NoSuchAlgorithmException,
                              CertificateEncodingException,
                              TSPException,
                              LP7InvalidCertificatePathException,
                              LP7Exception {

        // Both paths are verified before any key is used, so an invalid path stops the call before
        // anything is signed.
        LPCertUtil.verifyCertificatePath(appellationCertificatePath);
        LPCertUtil.verifyCertificatePath(transactionCertificatePath);

        X509Certificate appellationCertificate = (X509Certificate) appellationCertificatePath[0];
        X509Certificate transactionCertificate = (X509Certificate) transactionCertificatePath[0];

        // Only the "BC" provider is probed here, even when a separate signature provider is given
        // for the key.
        String signerDigestAlgName = getImplementDigestAlgorithmName(appellationDigestAlgorithms,
                                                                     "BC");

        if (signerDigestAlgName == null)
            throw (new NoSuchAlgorithmException("Appellation digest algorithms are not implemented."));

        ASN1EncodableVector vectorSignedAttributes = new ASN1EncodableVector();
        addSignatureType(vectorSignedAttributes, AppellationSignature.SIGNATURE_TYPE);
        addSignatureVersion(vectorSignedAttributes, AppellationSignature.VERSION);
        addContentType(vectorSignedAttributes, PKCSObjectIdentifiers.data);
        addMessageDigest(vectorSignedAttributes, signerDigestAlgName, content);
        addSigningTime(vectorSignedAttributes);
        addOtherSigningCertificate(vectorSignedAttributes, appellationCertificate);
        addSignaturePolicyIdentifierImplied(vectorSignedAttributes);
        addCommitmentTypeIndication(vectorSignedAttributes, CommitmentTypeIdentifier.proofOfCreation);
        // The content identifier's caller-specific part is the fixed text passed here.
        addContentIdentifier(vectorSignedAttributes, "AcmeSign");
        addSignerLocation(vectorSignedAttributes, appellationSignerLocation);
        addSigningTranCertificate(vectorSignedAttributes, transactionCertificate);
        // The Appellation Signature index no. is always 0.
        addSignatureIndex(vectorSignedAttributes, 0);
        if (contentFileInformation != null) {
            addContentFileInformation(vectorSignedAttributes, contentFileInformation);
        }
        // Every signed attribute must be added before this point, because after doSign any change
        // to the set would invalidate the signature.
        DERSet signedAttributes = new DERSet(vectorSignedAttributes);
        SignerInfo signerInfo = doSign(appellationPrivateKey,
                                       appellationCertificate,
                                       appellationSignatureProvider,
                                       signerDigestAlgName,
                                       signedAttributes);
        ASN1EncodableVector vectorUnsignedAttributes = new ASN1EncodableVector();
        // The timestamp and the transaction token are both computed over the raw signature value
        // from doSign, not over the content.
        addTimeStampToken(vectorUnsignedAttributes, signerInfo.getEncryptedDigest().getOctets(), tspParams);
        addTransactionToken(vectorUnsignedAttributes,
                            transactionPrivateKey,
                            transactionCertificatePath,
                            transactionSignatureProvider,
                            transactionDigestAlgorithms,
                            appellationSignerLocation,
                            signerInfo.getEncryptedDigest().getOctets());
        // A SignerInfo cannot take unsigned attributes after construction, so it is rebuilt with
        // every signed field reused unchanged. The signature value therefore stays valid for the
        // rebuilt SignerInfo.
        signerInfo = new SignerInfo(signerInfo.getSID(),
                                    signerInfo.getDigestAlgorithm(),
                                    signerInfo.getAuthenticatedAttributes(),
                                    signerInfo.getDigestEncryptionAlgorithm(),
                                    signerInfo.getEncryptedDigest(),
                                    new DERSet(vectorUnsignedAttributes));
        AbstractSignature appellationSignature = new AppellationSignature(signerInfo, appellationCertificatePath);
        SignatureTreeNode root = new SignatureTreeNode(appellationSignature);
        // The content is embedded as a BER constructed octet string under the id-data content
        // type, so the resulting document carries its content.
        BERConstructedOctetString string = new BERConstructedOctetString(content);
        ContentInfo encapContentInfo = new ContentInfo(
                                                        PKCSObjectIdentifiers.data,
                                                        string);
        // The document's digest-algorithm set starts with just this signer's algorithm; later
        // signatures add theirs to it.
        Set signedDatadigestAlgorithms = new HashSet();
        signedDatadigestAlgorithms.add( signerInfo.getDigestAlgorithm() );
        // The tree starts with the appellation node as root and a signature count of 1. That count
        // becomes the index of the next signature added.
        return (new Document(signedDatadigestAlgorithms,
                             encapContentInfo,
                             new HashSet( Arrays.asList(appellationCertificatePath) ),
                             null,
                             new SignatureTree(root, 1)
                            ));
    }


    /**
     * Adds an original signature as a child of the document's root appellation node and returns
     * the new node. Its messageDigest covers the appellation signature value and its
     * messageDigestContent covers the document content, so it depends on both. The document's
     * signature count supplies the index and is then incremented; for example, right after create
     * the first original signature gets index 1 and the count becomes 2.
     */
    static LP7SignatureTreeNode addOriginalSignature(Document lp7Document,
                                                     PrivateKey signerPrivateKey,
                                                     Certificate[] signerCertificatePath,
                                                     Provider signerSignatureProvider,
                                                     String[] signerDigestAlgorithms,
                                                     PrivateKey transactionPrivateKey,
                                                     Certificate[] transactionCertificatePath,
                                                     Provider transactionSignatureProvider,
                                                     String[] transactionDigestAlgorithms,
                                                     LP7SignerLocation signerLocation,
                                                     String specialMention,
                                                     LP7TimeStampProtocolParams tspParams)
                                              throws IOException,
                                                     SignatureException,
                                                     InvalidKeyException,
                                                     NoSuchProviderException,
                                                     NoSuchAlgorithmException,
                                                     CertificateEncodingException,
                                                     TSPException,
                                                     LP7InvalidCertificatePathException,
                                                     LP7Exception {

        LPCertUtil.verifyCertificatePath(signerCertificatePath);
        LPCertUtil.verifyCertificatePath(transactionCertificatePath);

        // The root node is cast to the concrete SignatureTreeNode so the new child can be attached
        // with add.
        SignatureTreeNode appellationSignatureNode = (SignatureTreeNode) lp7Document.getRootSignature();
        X509Certificate signerCertificate = (X509Certificate) signerCertificatePath[0];
        X509Certificate transactionCertificate = (X509Certificate) transactionCertificatePath[0];

        String signerDigestAlgName = getImplementDigestAlgorithmName(signerDigestAlgorithms,
                                                                     "BC");
        if (signerDigestAlgName == null)
            throw (new NoSuchAlgorithmException("Original signature digest algorithms are not implemented."));

        ASN1EncodableVector vectorSignedAttributes = new ASN1EncodableVector();
        addSignatureType(vectorSignedAttributes, OriginalSignature.SIGNATURE_TYPE);
        addSignatureVersion(vectorSignedAttributes, OriginalSignature.VERSION);
        // Hashing the appellation signature's value chains this signature to the appellation
        // signature: if the appellation signature changes, this messageDigest no longer matches.
        addMessageDigest(vectorSignedAttributes,
                         signerDigestAlgName,
                         appellationSignatureNode.getSignature().getEncryptedDigest() );
        addMessageDigestContent(vectorSignedAttributes, signerDigestAlgName, lp7Document.getSignedContent() );
        addSigningTime(vectorSignedAttributes);
        addOtherSigningCertificate(vectorSignedAttributes, signerCertificate);
        addSignaturePolicyIdentifierImplied(vectorSignedAttributes);
        addCommitmentTypeIndication(vectorSignedAttributes, CommitmentTypeIdentifier.proofOfApproval);
        addSignerLocation(vectorSignedAttributes, signerLocation);
        addSigningTranCertificate(vectorSignedAttributes, transactionCertificate);
        // The index is read before the count is incremented further down, so each signature added
        // through this class gets the count value current at that moment.
        addSignatureIndex(vectorSignedAttributes, lp7Document.getNbSignatures() );
        if (specialMention != null) {
            addSpecialMention(vectorSignedAttributes, specialMention);
        }

        DERSet signedAttributes = new DERSet(vectorSignedAttributes);
        SignerInfo signerInfo = doSign(signerPrivateKey,
                                       signerCertificate,
                                       signerSignatureProvider,
                                       signerDigestAlgName,
                                       signedAttributes);
        ASN1EncodableVector vectorUnsignedAttributes = new ASN1EncodableVector();
        // As in create, the timestamp and transaction token cover this signature's value, so they
        // can only be requested after doSign.
        addTimeStampToken(vectorUnsignedAttributes, signerInfo.getEncryptedDigest().getOctets(), tspParams);
        addTransactionToken(vectorUnsignedAttributes,
                            transactionPrivateKey,
                            transactionCertificatePath,
                            transactionSignatureProvider,
                            transactionDigestAlgorithms,
                            signerLocation,
                            signerInfo.getEncryptedDigest().getOctets());
        signerInfo = new SignerInfo(signerInfo.getSID(),
                                    signerInfo.getDigestAlgorithm(),
                                    signerInfo.getAuthenticatedAttributes(),
                                    signerInfo.getDigestEncryptionAlgorithm(),
                                    signerInfo.getEncryptedDigest(),
                                    new DERSet(vectorUnsignedAttributes) );

        AbstractSignature originalSignature = new OriginalSignature(signerInfo, signerCertificatePath);
        LP7SignatureTreeNode newOriginalSignature = new SignatureTreeNode(originalSignature);
        // The node is attached to the tree only after signing and the unsigned attributes have
        // succeeded, so a failure earlier leaves the tree without a partial node.
        appellationSignatureNode.add(newOriginalSignature);

        // The digest algorithm and the signer's whole certificate path are added to the sets
        // returned by the document; because these are sets, an algorithm or certificate already
        // present is not duplicated.
        Set signedDataDigestAlgorithms = lp7Document.getDigestAlgorithms();
        signedDataDigestAlgorithms.add( signerInfo.getDigestAlgorithm() );
        Set certificates = lp7Document.getCertificatesCollection();
        for (int i = 0; i < signerCertificatePath.length; i++) {
            certificates.add(signerCertificatePath[i]);
        }

        // Incrementing last keeps the count equal to the number of signatures added so far,
        // provided nothing above threw.
        lp7Document.setNbSignatures( lp7Document.getNbSignatures() + 1 );

        return newOriginalSignature;
    }


    /**
     * Adds a countersignature as a child of signature2BSigned and returns the new node. Its
     * messageDigest covers only the target signature's value, and no content digest is added. The
     * index comes from the same document-wide count used by original signatures; for example, with
     * an appellation and one original signature (count 2), countersigning the original gives index
     * 2 and count 3.
     */
    static LP7SignatureTreeNode addCounterSignature(Document lp7Document,
                                                    PrivateKey signerPrivateKey,
                                                    Certificate[] signerCertificatePath,
                                                    Provider signerSignatureProvider,
                                                    String[] signerDigestAlgorithms,
                                                    PrivateKey transactionPrivateKey,
                                                    Certificate[] transactionCertificatePath,
                                                    Provider transactionSignatureProvider,
                                                    String[] transactionDigestAlgorithms,
                                                    LP7SignerLocation signerLocation,
                                                    SignatureTreeNode signature2BSigned,
                                                    String specialMention,
                                                    LP7TimeStampProtocolParams tspParams)
                                             throws IOException,
                                                    SignatureException,
                                                    InvalidKeyException,
                                                    NoSuchProviderException,
                                                    NoSuchAlgorithmException,
                                                    CertificateEncodingException,
                                                    TSPException,
                                                    LP7InvalidCertificatePathException,
                                                    LP7Exception {

        // The appellation signature cannot be countersigned. This check runs before the
        // certificate paths are verified, so it fails first even when the paths are invalid.
        if (signature2BSigned.getSignature() instanceof LP7AppellationSignature)
            throw (new LP7Exception("Can't countersign the appellation signature."));

        LPCertUtil.verifyCertificatePath(signerCertificatePath);
        LPCertUtil.verifyCertificatePath(transactionCertificatePath);

        X509Certificate signerCertificate = (X509Certificate) signerCertificatePath[0];
        X509Certificate transactionCertificate = (X509Certificate) transactionCertificatePath[0];

        String signerDigestAlgName = getImplementDigestAlgorithmName(signerDigestAlgorithms,
                                                                     "BC");
        if (signerDigestAlgName == null)
            throw (new NoSuchAlgorithmException("Counter signature digest algorithms are not implemented."));

        ASN1EncodableVector vectorSignedAttributes = new ASN1EncodableVector();
        addSignatureType(vectorSignedAttributes, CounterSignature.SIGNATURE_TYPE);
        addSignatureVersion(vectorSignedAttributes, CounterSignature.VERSION);
        // The hash covers the target signature's raw value, so the countersignature depends on
        // that signature alone and not directly on the document content.
        addMessageDigest(vectorSignedAttributes,
                         signerDigestAlgName,
                         signature2BSigned.getSignature().getEncryptedDigest() );
        addSigningTime(vectorSignedAttributes);
        addOtherSigningCertificate(vectorSignedAttributes, signerCertificate);
        addSignaturePolicyIdentifierImplied(vectorSignedAttributes);
        addCommitmentTypeIndication(vectorSignedAttributes, CommitmentTypeIdentifier.proofOfApproval);
        addSignerLocation(vectorSignedAttributes, signerLocation);
        addSigningTranCertificate(vectorSignedAttributes, transactionCertificate);
        addSignatureIndex(vectorSignedAttributes, lp7Document.getNbSignatures() );
        if (specialMention != null) {
            addSpecialMention(vectorSignedAttributes, specialMention);
        }

        DERSet signedAttributes = new DERSet(vectorSignedAttributes);
        SignerInfo signerInfo = doSign(signerPrivateKey,
                                       signerCertificate,
                                       signerSignatureProvider,
                                       signerDigestAlgName,
                                       signedAttributes);
        ASN1EncodableVector vectorUnsignedAttributes = new ASN1EncodableVector();
        addTimeStampToken(vectorUnsignedAttributes, signerInfo.getEncryptedDigest().getOctets(), tspParams);
        addTransactionToken(vectorUnsignedAttributes,
                            transactionPrivateKey,
                            transactionCertificatePath,
                            transactionSignatureProvider,
                            transactionDigestAlgorithms,
                            signerLocation,
                            signerInfo.getEncryptedDigest().getOctets());
        signerInfo = new SignerInfo(signerInfo.getSID(),
                                    signerInfo.getDigestAlgorithm(),
                                    signerInfo.getAuthenticatedAttributes(),
                                    signerInfo.getDigestEncryptionAlgorithm(),
                                    signerInfo.getEncryptedDigest(),
                                    new DERSet(vectorUnsignedAttributes) );

        AbstractSignature counterSignature = new CounterSignature(signerInfo, signerCertificatePath);
        LP7SignatureTreeNode newCounterSignature = new SignatureTreeNode(counterSignature);
        // The new node hangs under the signature it countersigns, which may itself be an original
        // signature or another countersignature.
        signature2BSigned.add(newCounterSignature);

        // As with original signatures, the algorithm and the certificate path join the document's
        // shared sets before the count is incremented.
        Set signedDataDigestAlgorithms = lp7Document.getDigestAlgorithms();
        signedDataDigestAlgorithms.add( signerInfo.getDigestAlgorithm() );
        Set certificates = lp7Document.getCertificatesCollection();
        for (int i = 0; i < signerCertificatePath.length; i++) {
            certificates.add(signerCertificatePath[i]);
        }

        lp7Document.setNbSignatures( lp7Document.getNbSignatures() + 1 );

        return newCounterSignature;
    }
}
