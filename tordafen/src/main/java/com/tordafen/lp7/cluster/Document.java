package com.tordafen.lp7.cluster;

import com.tordafen.cert.LP7InvalidCertificatePathException;
import com.tordafen.lp7.LP7AppellationSignature;
import com.tordafen.lp7.LP7Document;
import com.tordafen.lp7.LP7SignatureTreeNode;
import com.tordafen.lp7.LP7TimeStampProtocolParams;
import com.tordafen.lp7.exceptions.LP7Exception;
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
 * Document object of the LP7 cluster library.
 */
public class Document implements LP7Document 
{
    /**
     * Collection of AlgorithmIdentifier objects representing digest algorithms.
     */
    private Set digestAlgorithms;

    /**
     * ContentInfo object containing the signed content and its OID.
     */
    private ContentInfo encapContentInfo;

    /**
     * Collection of Certificate objects contained in the document.
     */
    private Set certificates;

    /**
     * Collection of CRL objects contained in the document.
     */
    private Set crls;

    /**
     * Root signature node on the signature tree.
     */
    private LP7SignatureTreeNode rootSignature;

    /**
     * Number of signatures in the signature tree.
     */
    private int nbSignatures;

    /**
     * Create a document given its sub-parts.
     *
     * @param digestAlgorithms Collection of AlgorithmIdentifier objects representing digest algorithms.
     * @param encapContentInfo ContentInfo object containing the signed content and its OID.
     * @param certificates Collection of Certificate objects contained in the document.
     * @param crls Collection of CRL objects contained in the document.
     * @param signatureTree Signature tree, with all signatures information.
     */
    Document(
        final Set digestAlgorithms,
        final ContentInfo encapContentInfo,
        final Set certificates,
        final Set crls,
        final SignatureTree signatureTree)
    {
        // The sets are stored by reference, not copied, so later changes made by the caller or
        // through the package getters show up in this document. Only the tree's root node and
        // signature count are kept, not the tree itself.
        this.digestAlgorithms = digestAlgorithms;
        this.encapContentInfo = encapContentInfo;
        this.certificates = certificates;
        this.crls = crls;
        this.rootSignature = signatureTree.getRootNode();
        // The count is taken once here and is not recomputed from the root node, so later
        // additions change it only through setNbSignatures.
        this.nbSignatures = signatureTree.getNbSignatures();
    }

    /**
     * Loads an LP7 document from the CMS format.
     *
     * @param content Input data of the document.
     * @return The LP7 document
     * @throws NoSuchProviderException If a cryptographic provider is missing of the unsupported.
     * @throws TSPException If something is wrong with the document.
     * @throws LP7Exception If an unexpected error raised (convertion, ...).
     */
    public static LP7Document load(
        final byte[] content)  
        throws
        NoSuchProviderException,
        TSPException,
        LP7Exception
    {
        // Registration comes before parsing. addProvider does nothing and returns -1 when a
        // provider named BC is already installed, so repeated loads never stack providers. A null
        // content array fails in the ByteArrayInputStream constructor.
        Security.addProvider(new BouncyCastleProvider());
        return CMStoLP7Converter.convert(new ByteArrayInputStream(content));
    }
    
    /**
     * Create a document with a content and signature information.
     *
     * @param content Input data of the content.
     * @param appellationPrivateKey User private key used to sign.
     * @param appellationCertificatePath User certificate path used for the verification.
     * @param appellationSignatureProvider Cryptographic provider to use for the signature.
     * @param appellationDigestAlgorithms Digest algorithms wanted by appellation signer.
     * @param transactionPrivateKey User private key used to sign.
     * @param transactionCertificatePath User certificate path used for the verification.
     * @param transactionSignatureProvider Cryptographic provider to use for the signature.
     * @param transactionDigestAlgorithms Digest algorithms wanted by trasaction signer.
     * @param appellationSignerLocation Signer location information.
     * @param contentFileInformation Information on the content file.
     * @param tspParams Time Stamping Authority parameters or null to not use a
     * TSTInfo.
     * @return The LP7 document
     * @throws IOException If an IO error occurs during content input.
     * @throws SignatureException If a BC error occurs during the signature process.
     * @throws InvalidKeyException If provider is missing or the key is invalid.
     * @throws NoSuchProviderException If a cryptographic provider is missing or the unsupported.
     * @throws NoSuchAlgorithmException If the algorithm is unsupported by the provider.
     * @throws CertificateEncodingException If an error occur on the certificate.
     * @throws TSPException If the TSP service throw an error code.
     * @throws LP7InvalidCertificatePathException If the certificate or the certificate path
     * is not valid (revoked, untrusted...).
     * @throws LP7Exception If anerror occurs during the signature process (TST,
     * generation, ...).
     */
    public static LP7Document create(
        final byte content[],
        final PrivateKey appellationPrivateKey,
        final Certificate appellationCertificatePath[],
        final Provider appellationSignatureProvider,
        final String[] appellationDigestAlgorithms,
        final PrivateKey transactionPrivateKey,
        final Certificate transactionCertificatePath[],
        final Provider transactionSignatureProvider,
        final String[] transactionDigestAlgorithms,
        final LP7SignerLocation appellationSignerLocation,
        final LP7ContentFileInformation contentFileInformation,
        final LP7TimeStampProtocolParams tspParams)
        throws 
        IOException, 
        SignatureException, 
        InvalidKeyException,
        NoSuchProviderException,
        NoSuchAlgorithmException,
        CertificateEncodingException,
        TSPException,
        LP7InvalidCertificatePathException,
        LP7Exception
    {
        // These checks run only when assertions are enabled (-ea); otherwise bad arguments reach
        // LP7Signatory unchecked. The certificate paths may be empty arrays. The providers,
        // contentFileInformation and tspParams are not checked and may be null, with a null
        // tspParams meaning no time-stamp token.
        assert content != null && content.length > 0
            : "Invalid content parameter"; 
        assert appellationPrivateKey != null
            : "Invalid appellationPrivateKey parameter"; 
        assert appellationCertificatePath != null
            : "Invalid appellationCertificatePath parameter"; 
        assert appellationDigestAlgorithms != null && appellationDigestAlgorithms.length > 0
            : "Invalid appellationDigestAlgorithms parameter"; 
        assert transactionPrivateKey != null
            : "Invalid transactionPrivateKey parameter";
        assert transactionCertificatePath != null
            : "Invalid transactionCertificatePath parameter"; 
        assert transactionDigestAlgorithms != null && transactionDigestAlgorithms.length > 0
            : "Invalid transactionDigestAlgorithms parameter"; 
        assert appellationSignerLocation != null
            : "Invalid appellationSignerLocation parameter"; 
        
        // Same registration as in load, done before signing; a second call leaves the installed
        // provider list unchanged.
        Security.addProvider(new BouncyCastleProvider());
        return LP7Signatory.create(
            content,
            appellationPrivateKey,
            appellationCertificatePath,
            appellationSignatureProvider,
            appellationDigestAlgorithms,
            transactionPrivateKey,
            transactionCertificatePath,
            transactionSignatureProvider,
            transactionDigestAlgorithms,
            appellationSignerLocation,
            contentFileInformation,
            tspParams); 
    }

    /**
     * Add a signature to the selected signature tree node.
     *
     * @param signerPrivateKey User private key used for the appellation signature.
     * @param signerCertificatePath User certificate path used for the appellation signature.
     * @param signerDigestAlgorithms Digest algorithms wanted by appellation signer.
     * @param transactionPrivateKey User private key used for the transaction signature.
     * @param transactionCertificatePath User certificate path used for the transaction signature.
     * @param transactionDigestAlgorithms Digest algorithms wanted by transaction signer.
     * @param signerLocation Signer location information.
     * @param specialMention Special mention on the signer role.
     * @param tspParams Time Stamping Authority parameters or null to not use a
     * TSTInfo.
     * @return The signature node added.
     * @throws IOException If an IO error occurs during a certification verification.
     * @throws SignatureException If invalid signature, bad signature algorithm used.
     * @throws InvalidKeyException If invalid key, bad key algorithm or bad key parameters
     * used.
     * @throws NoSuchProviderException If the given cryptographic provider is not found.
     * @throws NoSuchAlgorithmException If algorithm is not supported.
     * @throws CertificateEncodingException If invalid certificate given.
     * @throws TSPException If the TSP service throw an error code.
     * @throws LP7InvalidCertificatePathException If the certificate or the certificate path
     * is not valid (revoked, untrusted...).
     * @throws LP7Exception If an error occurs during the signature
     * process (DER Object, TSTInfo generation, ...).
     */
    public LP7SignatureTreeNode addOriginalSignature(
        final PrivateKey signerPrivateKey,
        final Certificate signerCertificatePath[],
        final String[] signerDigestAlgorithms,
        final PrivateKey transactionPrivateKey,
        final Certificate transactionCertificatePath[],
        final String[] transactionDigestAlgorithms,
        final LP7SignerLocation signerLocation,
        final String specialMention,
        final LP7TimeStampProtocolParams tspParams)
        throws 
        IOException, 
        SignatureException, 
        InvalidKeyException,
        NoSuchProviderException,
        NoSuchAlgorithmException,
        CertificateEncodingException,
        TSPException,
        LP7InvalidCertificatePathException,
        LP7Exception
    {
        // Short form of the overload below, with both providers null.
        return addOriginalSignature(
            signerPrivateKey, 
            signerCertificatePath, 
            null, // null = no specific signature provider 
            signerDigestAlgorithms, 
            transactionPrivateKey,
            transactionCertificatePath,
            null, // null = no specific transaction signature provider
            transactionDigestAlgorithms, 
            signerLocation,
            specialMention,
            tspParams);
    }
    
    /**
     * Add a signature to the selected signature tree node.
     *
     * @param signerPrivateKey User private key used for the appellation signature.
     * @param signerCertificatePath User certificate path used for the appellation signature.
     * @param signerSignatureProvider Cryptographic provider to use for the signature.
     * @param signerDigestAlgorithms Digest algorithms wanted by appellation signer.
     * @param transactionPrivateKey User private key used for the transaction signature.
     * @param transactionCertificatePath User certificate path used for the transaction signature.
     * @param transactionSignatureProvider Cryptographic provider to use for the signature.
     * @param transactionDigestAlgorithms Digest algorithms wanted by transaction signer.
     * @param signerLocation Signer location information.
     * @param specialMention Special mention on the signer role.
     * @param tspParams Time Stamping Authority parameters or null to not use a
     * TSTInfo.
     * @return The signature node added.
     * @throws IOException If an IO error occurs during a certification verification.
     * @throws SignatureException If invalid signature, bad signature algorithm used.
     * @throws InvalidKeyException If invalid key, bad key algorithm or bad key parameters
     * used.
     * @throws NoSuchProviderException If the given cryptographic provider is not found.
     * @throws NoSuchAlgorithmException If algorithm is not supported.
     * @throws CertificateEncodingException If invalid certificate given.
     * @throws TSPException If the TSP service throw an error code.
     * @throws LP7InvalidCertificatePathException If the certificate or the certificate path
     * is not valid (revoked, untrusted...).
     * @throws LP7Exception If an error occurs during the signature
     * process (DER Object, TSTInfo generation, ...).
     */
    public LP7SignatureTreeNode addOriginalSignature(
        final PrivateKey signerPrivateKey,
        final Certificate signerCertificatePath[],
        final Provider signerSignatureProvider,
        final String[] signerDigestAlgorithms,
        final PrivateKey transactionPrivateKey,
        final Certificate transactionCertificatePath[],
        final Provider transactionSignatureProvider,
        final String[] transactionDigestAlgorithms,
        final LP7SignerLocation signerLocation,
        final String specialMention,
        final LP7TimeStampProtocolParams tspParams)
        throws 
        IOException, 
        SignatureException, 
        InvalidKeyException,
        NoSuchProviderException,
        NoSuchAlgorithmException,
        CertificateEncodingException,
        TSPException,
        LP7InvalidCertificatePathException,
        LP7Exception
    {
        // Checked only with assertions enabled. The providers, specialMention and tspParams may be
        // null; the document itself is passed on with the arguments.
        assert signerPrivateKey != null
            : "Invalid signerPrivateKey parameter"; 
        assert signerCertificatePath != null
            : "Invalid signerCertificatePath parameter"; 
        assert signerDigestAlgorithms != null && signerDigestAlgorithms.length > 0
            : "Invalid signerDigestAlgorithms parameter"; 
        assert transactionPrivateKey != null
            : "Invalid transactionPrivateKey parameter";
        assert transactionCertificatePath != null
            : "Invalid transactionCertificatePath parameter"; 
        assert transactionDigestAlgorithms != null && transactionDigestAlgorithms.length > 0
            : "Invalid transactionDigestAlgorithms parameter"; 
        assert signerLocation != null
            : "Invalid signerLocation parameter"; 
        
        return LP7Signatory.addOriginalSignature(
            this,
            signerPrivateKey,
            signerCertificatePath,
            signerSignatureProvider,
            signerDigestAlgorithms,
            transactionPrivateKey,
            transactionCertificatePath,
            transactionSignatureProvider,
            transactionDigestAlgorithms,
            signerLocation,
            specialMention,
            tspParams); 
    }
    
    /**
     * Add a signatures to the selected signature node.
     *
     * @param signerPrivateKey User private key used for the appellation signature.
     * @param signerCertificatePath User certificate path used for the appellation signature.
     * @param signerDigestAlgorithms Digest algorithms wanted by appellation signer.
     * @param transactionPrivateKey User private key used for the transaction signature.
     * @param transactionCertificatePath User certificate path used for the transaction signature.
     * @param transactionDigestAlgorithms Digest algorithms wanted by transaction signer.
     * @param signerLocation Signer location information.
     * @param signature2BSigned Signature to be counter-signed.
     * @param specialMention Special mention on the signer role.
     * @param tspParams Time Stamping Authority parameters or null to not use a
     * TSTInfo.
     * @return The signature node added.
     * @throws IOException If an IO error occurs during a certification verification.
     * @throws SignatureException If invalid signature, bad signature algorithm used.
     * @throws InvalidKeyException If invalid key, bad key algorithm or bad key parameters
     * used.
     * @throws NoSuchProviderException If the given cryptographic provider is not found.
     * @throws NoSuchAlgorithmException If algorithm is not supported.
     * @throws CertificateEncodingException If invalid certificate given.
     * @throws TSPException If the TSP service throw an error code.
     * @throws LP7InvalidCertificatePathException If the certificate or the certificate path
     * is not valid (revoked, untrusted...).
     * @throws LP7Exception If an error occurs during the signature
     * process (DER Object, TSTInfo generation, ...).
     */
    public LP7SignatureTreeNode addCounterSignature(
        final PrivateKey signerPrivateKey,
        final Certificate signerCertificatePath[],
        final String[] signerDigestAlgorithms,
        final PrivateKey transactionPrivateKey,
        final Certificate transactionCertificatePath[],
        final String[] transactionDigestAlgorithms,
        final LP7SignerLocation signerLocation,
        final LP7SignatureTreeNode signature2BSigned,
        final String specialMention,
        final LP7TimeStampProtocolParams tspParams)
        throws 
        IOException, 
        SignatureException, 
        InvalidKeyException,
        NoSuchProviderException,
        NoSuchAlgorithmException,
        CertificateEncodingException,
        TSPException,
        LP7InvalidCertificatePathException,
        LP7Exception
    {
        // Short form of the overload below, with both providers null.
        return addCounterSignature(
            signerPrivateKey, 
            signerCertificatePath, 
            null, // null = no specific signature provider 
            signerDigestAlgorithms, 
            transactionPrivateKey,
            transactionCertificatePath,
            null, // null = no specific transaction signature provider
            transactionDigestAlgorithms, 
            signerLocation,
            signature2BSigned,
            specialMention,
            tspParams);
    }

    /**
     * Add a signatures to the selected signature node.
     *
     * @param signerPrivateKey User private key used for the appellation signature.
     * @param signerCertificatePath User certificate path used for the appellation signature.
     * @param signerSignatureProvider Cryptographic provider to use for the signature.
     * @param signerDigestAlgorithms Digest algorithms wanted by appellation signer.
     * @param transactionPrivateKey User private key used for the transaction signature.
     * @param transactionCertificatePath User certificate path used for the transaction signature.
     * @param transactionSignatureProvider Cryptographic provider to use for the signature.
     * @param transactionDigestAlgorithms Digest algorithms wanted by transaction signer.
     * @param signerLocation Signer location information.
     * @param signature2BSigned Signature to be counter-signed.
     * @param specialMention Special mention on the signer role.
     * @param tspParams Time Stamping Authority parameters or null to not use a
     * TSTInfo.
     * @return The signature node added.
     * @throws IOException If an IO error occurs during a certification verification.
     * @throws SignatureException If invalid signature, bad signature algorithm used.
     * @throws InvalidKeyException If invalid key, bad key algorithm or bad key parameters
     * used.
     * @throws NoSuchProviderException If the given cryptographic provider is not found.
     * @throws NoSuchAlgorithmException If algorithm is not supported.
     * @throws CertificateEncodingException If invalid certificate given.
     * @throws TSPException If the TSP service throw an error code.
     * @throws LP7InvalidCertificatePathException If the certificate or the certificate path
     * is not valid (revoked, untrusted...).
     * @throws LP7Exception If an error occurs during the signature
     * process (DER Object, TSTInfo generation, ...).
     */
    public LP7SignatureTreeNode addCounterSignature(
        final PrivateKey signerPrivateKey,
        final Certificate signerCertificatePath[],
        final Provider signerSignatureProvider,
        final String[] signerDigestAlgorithms,
        final PrivateKey transactionPrivateKey,
        final Certificate transactionCertificatePath[],
        final Provider transactionSignatureProvider,
        final String[] transactionDigestAlgorithms,
        final LP7SignerLocation signerLocation,
        final LP7SignatureTreeNode signature2BSigned,
        final String specialMention,
        final LP7TimeStampProtocolParams tspParams)
        throws 
        IOException, 
        SignatureException, 
        InvalidKeyException,
        NoSuchProviderException,
        NoSuchAlgorithmException,
        CertificateEncodingException,
        TSPException,
        LP7InvalidCertificatePathException,
        LP7Exception
    {
        // signature2BSigned is also required here, since a countersignature needs a parent node.
        assert signerPrivateKey != null
            : "Invalid signerPrivateKey parameter"; 
        assert signerCertificatePath != null
            : "Invalid signerCertificatePath parameter"; 
        assert signerDigestAlgorithms != null && signerDigestAlgorithms.length > 0
            : "Invalid signerDigestAlgorithms parameter"; 
        assert transactionPrivateKey != null
            : "Invalid transactionPrivateKey parameter";
        assert transactionCertificatePath != null
            : "Invalid transactionCertificatePath parameter"; 
        assert transactionDigestAlgorithms != null && transactionDigestAlgorithms.length > 0
            : "Invalid transactionDigestAlgorithms parameter"; 
        assert signerLocation != null
            : "Invalid signerLocation parameter"; 
        assert signature2BSigned != null
            : "Invalid signature2BSigned parameter"; 
        
        // The cast means signature2BSigned must be this package's SignatureTreeNode; any other
        // LP7SignatureTreeNode implementation fails with ClassCastException before signing starts.
        return LP7Signatory.addCounterSignature(
            this,
            signerPrivateKey,
            signerCertificatePath,
            signerSignatureProvider,
            signerDigestAlgorithms,
            transactionPrivateKey,
            transactionCertificatePath,
            transactionSignatureProvider,
            transactionDigestAlgorithms,
            signerLocation,
            (SignatureTreeNode)signature2BSigned,
            specialMention,
            tspParams); 
    }
    
    /**
     * Verify the document (certificates & signatures).
     * 
     * @throws NoSuchProviderException If a cryptographic provider is missing of the unsupported.
     * @throws NoSuchAlgorithmException If algorithm is not supported.
     * @throws TSPException If a TSP exception occur.
     * @throws LP7Exception If a technical exception occur.
     */
    public void verify()
        throws
        NoSuchProviderException,
        NoSuchAlgorithmException,
        TSPException,
        LP7Exception
    {
        // Throws on the first failure instead of returning a result; returning normally means
        // every check passed.
        LP7Verificator.verifyDocument(this);
    }

    /**
     * Encode the document to a CMS byte array.
     * 
     * @throws IOException If an error occur during the encoding.
     * @throws NoSuchAlgorithmException If the algorithm is unsupported.
     * @throws NoSuchProviderException If a provider is unsupported.
     * @throws LP7Exception If an unexpected error occur.
     */
    public byte[] getEncoded() 
        throws
        IOException, 
        NoSuchAlgorithmException, 
        NoSuchProviderException,
        LP7Exception
    {
        // toByteArray returns a copy of the buffer, so the caller owns the result.
        ByteArrayOutputStream output = LP7toCMSConverter.convert(this);
        return output.toByteArray();
    }

    /**
     * Return the original signed content.
     * 
     * @return The original signed content.
     * @throws LP7Exception If an error occurs during the content getting.
     */
    public byte[] getSignedContent() 
        throws
        LP7Exception
    {
        try
        {
           // Fails when there is no encapsulated content, as with a detached signature, or when it
           // is not an OCTET STRING; every such failure becomes LP7Exception.
           ASN1OctetString content = (ASN1OctetString)encapContentInfo.getContent().getDERObject();
           return content.getOctets();
        }
        catch(Exception e)
        {
           throw new LP7Exception("Can't get the signed content", e);
        }
    }

    /**
     * Get the signed content type OID.
     * Note: can be different of id-Signed-Data.
     * 
     * @return The signed content type OID.
     */
    public String getSignedContentTypeOID() 
    {
        // Returned as a dotted OID string; verifyDocument turns it back into an identifier for the
        // root signature.
        return encapContentInfo.getContentType().getId();
    }
    
    /**
     * Get the root node of the signature tree.
     * 
     * @return The root node of the signature tree.
     */
    public LP7SignatureTreeNode getRootSignature()
    {
        return rootSignature;
    }
    
    /**
     * Get the appellation signature of the document.
     * 
     * @return The appellation signature.
     */
    public LP7AppellationSignature getAppellationSignature()
    {
        // Assumes the root holds an appellation signature; any other signature type there fails
        // with ClassCastException.
        return (LP7AppellationSignature)rootSignature.getSignature();
    }
    
    /**
     * Return an array of certificate objects included inside the document.
     * 
     * @return The list of certificates inside the document
     */
    public Certificate[] getCertificates()
    {
        // Null means the document has no certificate set, which is not the same as the empty array
        // returned for an empty set.
        if (certificates == null)
        {
            return null;
        }

        // A new array on each call, in the set's iteration order; changing the array does not
        // change the set, though the certificates are the same objects.
        return (Certificate[])certificates.toArray(
            new Certificate[certificates.size()]);
    }
    
    /**
     * Return an array of CRL objects included inside the document.
     * 
     * @return The list of CRLs inside the document
     */
    public CRL[] getCRLs()
    {
        // Same rules as getCertificates: null for no set, otherwise a new array in the set's
        // iteration order.
        if (crls == null)
        {
            return null;
        }

        return (CRL[])crls.toArray(
            new CRL[crls.size()]);
    }
    
    /**
     * Get the digest algorithms collection.
     * 
     * @return The digest algorithms collection.
     */
    Set getDigestAlgorithms()
    {
        // The live set is returned, not a copy; verifyDocument iterates it and casts each element
        // to AlgorithmIdentifier.
        return digestAlgorithms;
    }

    /**
     * Get the ContentInfo object.
     * 
     * @return The ContentInfo object.
     */
    ContentInfo getEncapContentInfo()
    {
        return encapContentInfo;
    }

    /**
     * Get the certificate collection.
     * 
     * @return The certificate collection.
     */
    Set getCertificatesCollection() 
    {
        // Returned as stored, unlike getCertificates, which copies into an array; may be null.
        return certificates;
    }

    /**
     * Get the CRL collection.
     * 
     * @return The CRL collection.
     */
    Set getCRLsCollection() 
    {
        return crls;
    }

    /**
     * Get the nb of signatures int the signature tree.
     * 
     * @return The nb of signatures int the signature tree.
     */
    int getNbSignatures() 
    {
        return nbSignatures;
    }

    /**
     * Set the nb of signatures int the signature tree.
     * 
     * @param nbSignatures The nb of signatures int the signature tree.
     */
    void setNbSignatures(int nbSignatures) 
    {
        // Not checked against the tree; the caller keeps it matching the number of signature
        // nodes.
        this.nbSignatures = nbSignatures;
    }
}
