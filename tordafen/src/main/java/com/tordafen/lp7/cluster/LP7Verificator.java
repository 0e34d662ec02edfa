package com.tordafen.lp7.cluster;

import com.tordafen.cert.LP7Crypto;
import com.tordafen.lp7.LP7SignatureTreeNode;
import com.tordafen.lp7.exceptions.LP7Exception;
import com.tordafen.lp7.exceptions.TSPException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Iterator;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;

/**
 * Signature verificator tool object.
 */
class LP7Verificator extends SignatureTreeWalker
{
    /**
     * Verify the ESS Signing certificate attribute present in the signer info object.
     * 
     * @param signerCertificate The signing certificate to verify.
     * @param essCertId The id of the X509 certificate used for signing.
     * @throws NoSuchProviderException If the given cryptographic provider is not found.     
     * @throws LP7Exception If an related exception occur (cert. id. not found, invalid, ...).
     */
    public static void verifyESSCertID(
        final X509Certificate signerCertificate,
        final ESSCertID essCertId)
        throws NoSuchProviderException, LP7Exception
    {
        try
        {
            // ESSCertID always carries a SHA-1 hash of the certificate, so the algorithm is fixed
            // here, unlike verifyOtherCertID, which reads it from the identifier.
            String digestAlgorithmName = LP7Crypto.getDigestAlgorithmName(
                LP7Crypto.DIGEST_SHA1);
            
            MessageDigest messageDigest =
                MessageDigest.getInstance(digestAlgorithmName, "BC");

            // The hash covers the full DER encoding of the signer certificate; an encoding failure
            // is reported as LP7Exception.
            byte[] digestCertificate = messageDigest.digest(signerCertificate.getEncoded());
            
            // isEqual needs both the length and every byte to match, so a hash of another length
            // never passes.
            if (!MessageDigest.isEqual(digestCertificate, essCertId.getCertHash()))
            {
                throw new SignatureException("Certificate hash does not match certID hash.");
            }
            
            // issuerSerial is optional; when it is absent, the hash alone binds the certificate.
            if (essCertId.getIssuerSerial() != null)
            {
                // Compare the issuer serial and issuer name with the certificate
                if (!essCertId.getIssuerSerial().getSerial().getValue().equals(
                        signerCertificate.getSerialNumber()))
                {
                    throw new SignatureException(
                        "Certificate serial number does not match certID for signature");
                }

                // At least one directoryName entry must equal the
                // certificate's issuer. Other name forms are skipped, and an empty name list
                // always fails.
                GeneralName[] names =
                    essCertId.getIssuerSerial().getIssuer().getNames();
                X509Principal principal = PrincipalUtil
                    .getIssuerX509Principal(signerCertificate);
                boolean found = false;

                for (int i = 0; i != names.length; i++)
                {
                    if (names[i].getTagNo() == GeneralName.directoryName
                        && new X509Principal(X509Name.getInstance(names[i]
                            .getName())).equals(principal))
                    {
                        found = true;
                        break;
                    }
                }

                if (!found)
                {
                    throw new SignatureException(
                        "Certificate name does not match certID for signature. ");
                }
            }
        }
        catch (NoSuchAlgorithmException algex)
        {
            throw new LP7Exception(
                "Can't find algorithm to verifyDocument the appellation signature",
                algex);
        }
        catch (CertificateEncodingException certex)
        {
            throw new LP7Exception("Invalid encoding signer certificate", certex);
        }
        catch (SignatureException sigex)
        {
            // Mismatches are raised as SignatureException only to be reported as LP7Exception with
            // the mismatch as cause. NoSuchProviderException is not caught and reaches the caller
            // unchanged.
            throw new LP7Exception("Bad signer certificate", sigex);
        }
    }
    
    /**
     * Verify the ESS Signing certificate attribute present in the signer info object.
     * 
     * @param signerCertificate The signing certificate to verify.
     * @param otherCertId The id of the X509 certificate used for signing.
     * @throws NoSuchProviderException If the given cryptographic provider is not found.     
     * @throws LP7Exception If an related exception occur (cert. id. not found, invalid, ...).
     */
    public static void verifyOtherCertID(
        final X509Certificate signerCertificate,
        final OtherCertID otherCertId)
        throws NoSuchProviderException, LP7Exception
    {
        // convert the message digest id to a name (for Java MessageDigest)
        String digestAlgOID = 
            otherCertId.getAlgorithmHash().getObjectId().getId();
        
        // The hash algorithm comes from the identifier itself. A name the BC provider does not
        // know ends in NoSuchAlgorithmException, which is reported below as LP7Exception.
        String digestAlgName =
            LP7Crypto.getDigestAlgorithmName(digestAlgOID);

        try
        {
            MessageDigest messageDigest =
                MessageDigest.getInstance(digestAlgName, "BC");

            byte[] digestCertificate = messageDigest.digest(signerCertificate.getEncoded());
            
            if (!MessageDigest.isEqual(digestCertificate, otherCertId.getCertHash()))
            {
                throw new SignatureException("Certificate hash does not match certID hash.");
            }
            
            // Same issuer check as in verifyESSCertID: the serial must be equal and one
            // directoryName entry must match the issuer.
            if (otherCertId.getIssuerSerial() != null)
            {
                // Compare the issuer serial and issuer name with the certificate
                if (!otherCertId.getIssuerSerial().getSerial().getValue().equals(
                        signerCertificate.getSerialNumber()))
                {
                    throw new SignatureException(
                        "Certificate serial number does not match certID for signature");
                }

                GeneralName[] names =
                    otherCertId.getIssuerSerial().getIssuer().getNames();
                X509Principal principal = PrincipalUtil
                    .getIssuerX509Principal(signerCertificate);
                boolean found = false;

                for (int i = 0; i != names.length; i++)
                {
                    if (names[i].getTagNo() == GeneralName.directoryName
                        && new X509Principal(X509Name.getInstance(names[i]
                            .getName())).equals(principal))
                    {
                        found = true;
                        break;
                    }
                }

                if (!found)
                {
                    throw new SignatureException(
                        "Certificate name does not match certID for signature. ");
                }
            }
        }
        catch (NoSuchAlgorithmException algex)
        {
            throw new LP7Exception(
                "Can't find algorithm to verifyDocument the appellation signature",
                algex);
        }
        catch (CertificateEncodingException certex)
        {
            throw new LP7Exception("Invalid encoding signer certificate", certex);
        }
        catch (SignatureException sigex)
        {
            throw new LP7Exception("Bad signer certificate", sigex);
        }
    }

    /**
     * Verify the document (CMS or LP7).
     * This verification is exhaustive and have to lock everything. It's not a boolean
     * verification but an exception one. Test of return value is not needed if no
     * exception is raised.
     *
     * @param lp7Document The document to verify.
     * @throws NoSuchProviderException If a cryptographic provider is missing or the unsupported.
     * @throws NoSuchAlgorithmException If the algorithm is unsupported by the provider. 
     * @throws TSPException If the TSP service throw an error code.
     * @throws LP7Exception If an error occurs during the signature
     * process. */
    public static synchronized void verifyDocument(Document lp7Document)
        throws
        NoSuchProviderException,
        NoSuchAlgorithmException, 
        TSPException,
        LP7Exception
    {
        /* Pre-Calculate the digest on the signed content for all algorithms
         * present in the document. Save it in a temporary array for future use. */
        Hashtable digestContentTable = new Hashtable();
        // Content digests are computed once per distinct algorithm OID listed in the document and
        // kept in a table for the signatures to look up. A signature whose digest OID is not in
        // that set gets null from the table.
        Iterator iterator = lp7Document.getDigestAlgorithms().iterator();
        
        while (iterator.hasNext())
        {
            AlgorithmIdentifier algorithmIdentifier = 
                (AlgorithmIdentifier)iterator.next();
            
            // Check if not already done (can be the case if many algorithms have the same ID)
            if (digestContentTable.get(algorithmIdentifier.getObjectId().getId()) == null)
            {
                String digestAlgName =
                    LP7Crypto.getDigestAlgorithmName(algorithmIdentifier.getObjectId().getId());
                
                // Needs the BC provider to be registered, as Document.load and Document.create do;
                // otherwise NoSuchProviderException propagates.
                MessageDigest messagedigest =
                    MessageDigest.getInstance(digestAlgName, "BC");
                
                // The signed content is extracted again for each distinct algorithm; a failure
                // there ends verification as LP7Exception before any signature is checked.
                byte[] digestContent =
                    messagedigest.digest(lp7Document.getSignedContent());

                // Entries are keyed by the dotted OID string, so identifiers sharing an OID but
                // differing in parameters share one digest.
                digestContentTable.put(algorithmIdentifier.getObjectId().getId(), digestContent);
            }
        }
        
        // Verify the root signature (appellation signature)
        SignatureTreeNode root = (SignatureTreeNode)lp7Document.getRootSignature();
        // The root is checked outside the walk, with the content type and content digest but no
        // parent digest, because it signs the content rather than another signature. Every check
        // throws on failure, so later checks and later signatures are never reached.
        AbstractSignature lp7Signature = (AbstractSignature)root.getSignature();
        // Only the root is given the content type; countersignatures in the walk receive null.
        DERObjectIdentifier contenType = new DERObjectIdentifier(lp7Document.getSignedContentTypeOID());

        // Verify the signer certificate
        lp7Signature.verifyCertificates();
        
        // Verify its signature
        lp7Signature.verifySignature(
            contenType,
            (byte[])digestContentTable.get(lp7Signature.getDigestAlgorithmOID()),
            null);      

        // Verify its optional TST on the signature
        lp7Signature.verifyTimeStampToken();

        // Verify its optional transaction token on the signature
        lp7Signature.verifyTransactionToken();

        // Walk the signature tree and verify everything signature per signature
        // Use a pre-order walking algorithm (parent node, then its children)
        stack.clear(); // frames left by a walk that threw
        push(root); // Initialize the walker engine
        
        // Pre-order walk. The root was already checked above, so frames only yield descendants. A
        // node is verified before its own frame is pushed, so a parent is always checked before
        // its countersignatures. The stack is a static member inherited from SignatureTreeWalker
        // and is shared by every call, so calls run one at a time; the loop ends once every frame
        // pushed here has been popped.
        while(!stack.isEmpty())
        {
            // Get the first available frame in the stack
            SignatureTreeWalker.Frame frame = (SignatureTreeWalker.Frame)stack.peek();
            
            // A frame is popped only after all its children are consumed, so the node of the top
            // frame is always the parent of the next child taken.
            if (!frame.hasNextChild())
            {
                // No more children to process.. remove it, and get the next frame
                stack.pop();
            }
            else
            {
                // Get the next child signature to verify
                LP7SignatureTreeNode node = (LP7SignatureTreeNode)frame.nextChild();
                // Each child is checked against its parent's encrypted digest. A stack size of one
                // means the top frame belongs to the root, so only direct countersigners of the
                // appellation signature also get the content digest; deeper levels get none. Each
                // node goes through the same order as the root: certificates, signature,
                // time-stamp token, transaction token.
                lp7Signature = (AbstractSignature)node.getSignature();

                // Verify the signer certificate
                lp7Signature.verifyCertificates();

                // Verify its signature against the parent signature
                if (stack.size() == 1)
                {
                    // Direct children of the root also get the content digest
                    lp7Signature.verifySignature(
                        null,
                        (byte[])digestContentTable.get(lp7Signature.getDigestAlgorithmOID()),
                        frame.getNode().getSignature().getEncryptedDigest());
                }
                else
                {
                    // No content digest in deeper levels
                    lp7Signature.verifySignature(
                        null,
                        null,
                        frame.getNode().getSignature().getEncryptedDigest());
                }
                
                // Verify its optional TST on the signature
                lp7Signature.verifyTimeStampToken();

                // Verify its optional transaction token on the signature
                lp7Signature.verifyTransactionToken();

                // Push it so its own counter-signatures get verified too
                push(node);
            }
        }
    }
}
