/*
 * Checks LP7 signature trees and the certificate-identifier attributes they carry. verifyDocument
 * first hashes the signed content once per distinct digest algorithm. It then checks the root
 * signature against that content. Next it walks every counter-signature depth-first, checking each
 * one against the encrypted digest of its parent. The two cert-ID methods compare a certificate's
 * hash, serial number and issuer name with an ESSCertID or OtherCertID. They turn every mismatch
 * into an LP7Exception. verifyDocument is synchronized because the walk state lives in a static
 * stack shared through SignatureTreeWalker.
 */
package com.tordafen.lp7.cluster;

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
 * Verificator of LP7 documents and their signatures.
 */
class LP7Verificator extends SignatureTreeWalker {
    
    /**
     * Verifies that the hash of a certificate computed locally matches the the one
     * contained in the ESSCertId attribute.
     * @param aCertificate certificate from which hash will be computed.
     * @param aEssCertId assertion provided about the certificate hash.
     * @throws NoSuchProviderException
     * @throws LP7Exception
     */
    public static void verifyESSCertID(final X509Certificate aCertificate,
        final ESSCertID aEssCertId) throws NoSuchProviderException, LP7Exception {
        // Mismatches are raised as SignatureException and caught at the bottom, so callers only
        // ever see LP7Exception, or NoSuchProviderException when the "BC" provider is not
        // registered.
        try {
            // ESSCertID carries no algorithm field, so the hash is always SHA-1 here, unlike
            // verifyOtherCertID.
            String algoDigestName  = LP7Crypto.getDigestAlgorithmName(LP7Crypto.DIGEST_SHA1);
            MessageDigest messageDigest = MessageDigest.getInstance(algoDigestName,
                                                                           "BC");

            // The digest covers the full DER encoding of the certificate, matching how the
            // certHash in the attribute is defined.
            byte[] hashCertificatComputed = messageDigest.digest(aCertificate.getEncoded());

            // CHECK CERTIFICATE HASH
            if (!MessageDigest.isEqual(hashCertificatComputed, aEssCertId.getCertHash())) {
                    throw new SignatureException("Certificate hash does not match certID hash.");
            }

            // CHECK CERT ISSUER
            if (aEssCertId.getIssuerSerial() != null) {
                // issuerSerial is optional. When it is absent, only the hash check above applies.
                // When present, the serial must be equal as a BigInteger.
                if (!aEssCertId.getIssuerSerial().getSerial().getValue().equals(aCertificate.getSerialNumber())) {
                    throw new SignatureException("Certificate serial number does not match certID for signature");
                }

                // The issuer may be given as several GeneralNames; one matching directoryName is
                // enough to pass.
                GeneralName[]  names = aEssCertId.getIssuerSerial().getIssuer().getNames();
                X509Principal  principal = PrincipalUtil.getIssuerX509Principal(aCertificate);
                boolean found = false;

                for (int i = 0; i != names.length; i++) {
                    // Name forms other than directoryName are ignored and never count as a match.
                    if (names[i].getTagNo() == GeneralName.directoryName &&
                        new X509Principal(X509Name.getInstance(names[i].getName())).equals(principal)) {
                        found = true;
                        break;
                    }
                }

                // Reached when no name matched, including when the names array is empty.
                if (!found) {
                    throw new SignatureException("Certificate name does not match certID for signature. ");
                }
            }
        } catch (NoSuchAlgorithmException aException) {
            // The three catch blocks map low-level failures to LP7Exception while keeping the
            // cause attached.
            throw new LP7Exception("Can't find algorithm to verifyDocument the appellation signature",
                aException);
        } catch (CertificateEncodingException aException) { 
            throw new LP7Exception("Invalid encoding signer certificate", aException);
        } catch (SignatureException aException) {
            throw new LP7Exception("Bad signer certificate", aException);
        }
    }

    /**
     * Verifies that the hash of a certificate computed locally matches the the one
     * contained in the OtherCertId attribute.
     * @param aCertificate certificate from which hash will be computed.
     * @param aOtherCertId assertion provided about the certificate hash.
     * @throws NoSuchProviderException
     * @throws LP7Exception
     */
     public static void verifyOtherCertID(final X509Certificate aCertificate,
        final OtherCertID aOtherCertId) throws NoSuchProviderException, LP7Exception {
        // Unlike ESSCertID, OtherCertID names its own hash algorithm by OID. Its lookup runs
        // outside the try, so any failure there escapes unwrapped.
        String  oidDigestAlgorithm  = aOtherCertId.getAlgorithmHash().getObjectId().getId();
        String  nameDigestAlgorithm = LP7Crypto.getDigestAlgorithmName(oidDigestAlgorithm);

        try {
            MessageDigest messageDigest = MessageDigest.getInstance(nameDigestAlgorithm, 
                "BC");

            // From here the checks mirror verifyESSCertID: hash, then optional serial, then a
            // directoryName match against the issuer.
            byte[] hashCertificatComputed = messageDigest.digest(aCertificate.getEncoded());

            // CHECK CERTIFICATE HASH
            if (!MessageDigest.isEqual(hashCertificatComputed, aOtherCertId.getCertHash())) {
                throw new SignatureException("Certificate hash does not match certID hash.");
            }

            // CHECK CERT ISSUER
             if (aOtherCertId.getIssuerSerial() != null) {
                if (!aOtherCertId.getIssuerSerial().getSerial().getValue().equals(aCertificate.getSerialNumber())) {
                    throw new SignatureException("Certificate serial number does not match certID for signature");
                }

                // As in verifyESSCertID, only directoryName entries can match the issuer
                // principal.
                GeneralName[]  names = aOtherCertId.getIssuerSerial().getIssuer().getNames();
                X509Principal  principal = PrincipalUtil.getIssuerX509Principal(aCertificate);
                boolean found = false;

                for (int i = 0; i != names.length; i++) {
                    if (names[i].getTagNo() == GeneralName.directoryName &&
                        new X509Principal(X509Name.getInstance(names[i].getName())).equals(principal)) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    throw new SignatureException("Certificate name does not match certID for signature. ");
                }
            }
        } catch (NoSuchAlgorithmException aException) {
            throw new LP7Exception("Can't find algorithm to verifyDocument the appellation signature",
                aException);
        } catch (CertificateEncodingException aException) { 
            throw new LP7Exception("Invalid encoding signer certificate", aException);
        } catch (SignatureException aException) {
            throw new LP7Exception("Bad signer certificate", aException);
        }
    }    

    /**
     * Verifies document.
     * @param lp7Document document to be verified.
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws LP7Exception
     * @throws TSPException
     */
    public static synchronized void verifyDocument(final Document lp7Document) 
        throws NoSuchProviderException, NoSuchAlgorithmException, TSPException, LP7Exception {
        // Reused across loop iterations; each holds only the value for the algorithm being
        // processed.
        String digestAlgorithmName;
        MessageDigest lp7MessageDigest;
        byte[] digestValue;

        // Compute a digest of the signed content for each input algorithm.
        Hashtable digestContentTable = new Hashtable();  // key = OID digest
                                                         // value = digest
        for (Iterator i = lp7Document.getDigestAlgorithms().iterator(); i.hasNext(); ) {
            // The table is keyed by OID string, so a repeated algorithm is hashed only once. For
            // example, SHA-1 listed twice plus SHA-256 once computes two digests.
            AlgorithmIdentifier digestAlgorithm = (AlgorithmIdentifier) i.next();
            if (digestContentTable.get(digestAlgorithm.getObjectId().getId()) == null) {
                digestAlgorithmName = LP7Crypto.getDigestAlgorithmName(digestAlgorithm.getObjectId().getId());
                lp7MessageDigest = MessageDigest.getInstance(digestAlgorithmName, "BC"); 
                // Every signature later looks up its content digest here by its own algorithm OID.
                digestValue = lp7MessageDigest.digest(lp7Document.getSignedContent());
                digestContentTable.put(digestAlgorithm.getObjectId().getId(), digestValue);
            }
        }

        // First signature: the root of the signature tree
        LP7SignatureTreeNode rootNode = lp7Document.getRootSignature();
        // The root is verified outside the loop because it is the only signature bound to the
        // content type and given no parent digest (null third argument).
        AbstractSignature lp7Signature = (AbstractSignature) rootNode.getSignature();
        DERObjectIdentifier signedContentType = new DERObjectIdentifier(lp7Document.getSignedContentTypeOID());

        // Order per signature: certificates, then the signature itself, then timestamp and
        // transaction tokens; any failure throws and stops the whole verification.
        lp7Signature.verifyCertificates();
        lp7Signature.verifySignature(signedContentType,
                                     (byte[]) digestContentTable.get(lp7Signature.getDigestAlgorithmOID()),
                                     null);
        lp7Signature.verifyTimeStampToken();
        lp7Signature.verifyTransactionToken();

        // Verify the counter signatures if they exist, after having pushed the root one
        stack.clear(); // frames left by a walk that threw
        // The stack was emptied just before this, so the root frame is the only entry. Its
        // children are the first counter-signatures visited.
        push(rootNode);

        while (!stack.isEmpty()) {
            // The top frame is the parent of the next node to check. A node is verified before any
            // of its descendants are pushed.
            Frame frame = (Frame) stack.peek();
            if (frame.hasNextChild()) {
                LP7SignatureTreeNode node = (LP7SignatureTreeNode) frame.nextChild();
                lp7Signature = (AbstractSignature) node.getSignature();

                lp7Signature.verifyCertificates();

                // A stack size of 1 means the parent is the root. Direct counter-signatures of the
                // root therefore also get the content digest, while deeper ones get null. All of
                // them are checked against their parent's encrypted digest.
                if (stack.size() == 1) {
                    lp7Signature.verifySignature(null,
                                                 (byte[]) digestContentTable.get(lp7Signature.getDigestAlgorithmOID()),
                                                 frame.getNode().getSignature().getEncryptedDigest());
                } else {
                    lp7Signature.verifySignature(null,
                                                 null,
                                                 frame.getNode().getSignature().getEncryptedDigest());
                }

                lp7Signature.verifyTimeStampToken();
                lp7Signature.verifyTransactionToken();

                // Pushing the node makes its own children the next candidates, giving a
                // depth-first, pre-order walk.
                push(node);
            } else {
                // All children of the top frame are done, so the walk returns to that node's
                // parent.
                stack.pop();
            }
        }
    }
}
