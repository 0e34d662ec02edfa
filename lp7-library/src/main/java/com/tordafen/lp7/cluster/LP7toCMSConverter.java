/*
 * Turns an LP7 document into DER bytes of a CMS ContentInfo of type signedData. convert collects
 * the digest algorithms, certificates and optional CRLs, then builds the SignerInfos from the
 * signature tree. getSignerInfos walks that tree after-children-first on the static stack from
 * LP7toCMSWalker. Each child's SignerInfo is nested into its parent as a counterSignature
 * attribute, so the output holds a single top-level SignerInfo. getSignerInfos is synchronized
 * because that stack is shared by every caller of the walker.
 */
package com.tordafen.lp7.cluster;

import com.tordafen.lp7.LP7SignatureTreeNode;
import com.tordafen.lp7.exceptions.LP7Exception;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

/**
 * LP7 to CMS signature converter.
 */
class LP7toCMSConverter extends LP7toCMSWalker {

    /**
     * Make DERObject from byteArray array.
     */
    static DERObject makeDERObject(final byte[] bytes) throws IOException {
        // A null input gives a null result and no parsing.
        if (bytes == null) {
            return null;
        }
 
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        ASN1InputStream is = new ASN1InputStream(bais);

        // Only the first ASN.1 object in the bytes is read; any trailing data is ignored.
        return is.readObject();
    }

    /**
     * Extract Signer information
     */
    private static synchronized ASN1Set getSignerInfos(final LP7SignatureTreeNode root) {
        // Ends up holding the root's SignerInfo, assigned only when the root frame is popped.
        SignerInfo signerInfo = null;

        stack.clear(); // frames left by a walk that threw
        push(root);
        
        // Children are pushed first and a frame is finished only once all its children are done.
        // Each SignerInfo is therefore complete with its own counter-signatures before its
        // parent's.
        while (!stack.isEmpty()) {
            Frame frame = (Frame) stack.peek();
            if (!frame.hasNextChild()) {
                // Starts from the SignerInfo as the signature object produces it; it is rebuilt
                // below only when child counter-signatures were collected.
                SignerInfo counterSignerInfo = frame.signature.toSignerInfo();
                // If counter signatures are present in the frame, 
                // generate a new SignerInfo for the counter to be added to its signer
                if (frame.counterSignatures.size() > 0) {
                    // Example: root R with child A, and A with child B. B is finished first and
                    // added to A's frame. A is rebuilt with a counterSignature attribute holding B
                    // and is added to R's frame. Finally R is rebuilt holding A.
                    ASN1EncodableVector attributes = new ASN1EncodableVector();

                    // Copy existing unauthenticated attributes
                    if (counterSignerInfo.getUnauthenticatedAttributes() != null) {
                        // Every unsigned attribute except counterSignature is kept in its original
                        // order.
                        Enumeration unauthenticatedAttributes = counterSignerInfo.getUnauthenticatedAttributes().getObjects();
                        while (unauthenticatedAttributes.hasMoreElements()) {
                            DEREncodable attribute = (DEREncodable) unauthenticatedAttributes.nextElement();
                            // A loaded signature still holds its old counterSignature attribute: the new one replaces it
                            if (!CMSAttributes.counterSignature.equals(Attribute.getInstance(attribute).getAttrType()))
                                attributes.add(attribute);
                        }
                    }
                    // Add counter signature attribute to unauthenticated attributes
                    attributes.add(new Attribute(CMSAttributes.counterSignature, new DERSet(frame.counterSignatures)));

                    // Compute a copy of the counterSignature with the new attribute
                    counterSignerInfo = new SignerInfo(counterSignerInfo.getSID(),
                                                       counterSignerInfo.getDigestAlgorithm(),
                                                       counterSignerInfo.getAuthenticatedAttributes(),
                                                       counterSignerInfo.getDigestEncryptionAlgorithm(),
                                                       counterSignerInfo.getEncryptedDigest(),
                                                       new DERSet(attributes));
                }

                // Popping before peeking exposes the parent frame, or leaves the stack empty when
                // this was the root.
                stack.pop();
                
                if (!stack.isEmpty()) {
                    // Add current SignerInfo as counterSignature of its parent
                    Frame parentFrame = (Frame) stack.peek();
                    // Collects into the parent's counterSignatures vector, which becomes one
                    // DERSet when the parent is finished.
                    parentFrame.addCounterSignature(counterSignerInfo);
                } else {
                    // SignerInfo of the root signature
                    signerInfo = counterSignerInfo;
                }
            } else {
                // Pushing the child defers finishing the current frame until the child's subtree
                // is done.
                LP7SignatureTreeNode node = (LP7SignatureTreeNode) frame.nextChild();
                push(node);
            }
        }

        // The output set always contains just the root SignerInfo; every other signer is nested
        // inside it.
        ASN1EncodableVector signerInfosAsAV = new ASN1EncodableVector();
        signerInfosAsAV.add(signerInfo);
        return new DERSet(signerInfosAsAV);
    }

    /**
     * Converts a given LP7 Document to a CMS object.
     * @param lp7Document LP7 document
     * @return CMS signature
     * @throws LP7Exception LP7 generic exception in convert process
     * @throws IOException
     */
    public static ByteArrayOutputStream convert(final Document lp7Document) 
        throws IOException, LP7Exception {

        // digestAlgorithms
        Iterator i = lp7Document.getDigestAlgorithms().iterator();
        // Digest algorithms are copied in collection order, with no removal of duplicates.
        ASN1EncodableVector digestAlgsAsAV = new ASN1EncodableVector();
        while (i.hasNext()) {
            AlgorithmIdentifier digestAlgorithm = (AlgorithmIdentifier) i.next(); 
            digestAlgsAsAV.add(digestAlgorithm);
        }

        // certificates
        DERSet certificatesStructure = null;
        try {
            ASN1EncodableVector certificatesAsAV = new ASN1EncodableVector();
            for (i = lp7Document.getCertificatesCollection().iterator(); i.hasNext(); ) {
                X509Certificate cert = (X509Certificate) i.next();
                // Each certificate is re-parsed from its encoding into the ASN.1 structure that
                // SignedData expects.
                certificatesAsAV.add(new X509CertificateStructure((ASN1Sequence) LP7toCMSConverter.makeDERObject(cert.getEncoded())));
            }
            // Always a set, even when empty, so the certificates field is always present in the
            // output.
            certificatesStructure = new DERSet(certificatesAsAV);
        } catch (IOException ioException) {
            throw new LP7Exception("Error processing certificates.",
                ioException);
        } catch (CertificateEncodingException cerException) {
            throw new LP7Exception("Can't encoding certificates.", cerException);
        }

        // CRLs
        ASN1Set crlsStructure = null;
        try {
            // With no CRL collection, crlsStructure stays null and the CRLs field is left out of
            // SignedData.
            if (lp7Document.getCRLsCollection() != null) {
                ASN1EncodableVector crlsAsAV = new ASN1EncodableVector();
                for (i = lp7Document.getCRLsCollection().iterator(); i.hasNext(); ) {
                    X509CRL crl = (X509CRL) i.next();
                    // Same re-parsing as for certificates, here into CertificateList.
                    crlsAsAV.add(new CertificateList((ASN1Sequence)LP7toCMSConverter.makeDERObject(crl.getEncoded())));
                }
                crlsStructure = new DERSet(crlsAsAV);
            }
        } catch (IOException ioException) {
            throw new LP7Exception("Error processing CRLs.", ioException);
        } catch (CRLException cerException) {
            throw new LP7Exception("Can't encoding CRLs.", cerException);
        }

        // Signers information
        ASN1Set signersInfos = getSignerInfos(lp7Document.getRootSignature());

        // The encapsulated content info comes straight from the document, so the output carries
        // whatever content, or detached form, the document holds.
        SignedData signedData = new SignedData(new DERSet(digestAlgsAsAV),
                                               lp7Document.getEncapContentInfo(),
                                               certificatesStructure,
                                               crlsStructure,
                                               signersInfos);

        // Wraps SignedData under the signedData content-type OID, making it a standalone CMS
        // message.
        ContentInfo contentInfo = new ContentInfo(CMSObjectIdentifiers.signedData, signedData);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ASN1OutputStream aOs = new ASN1OutputStream(baos);
        // Writes the encoding into the buffer; the caller receives the stream itself rather than a
        // byte array.
        aOs.writeObject(contentInfo);

        return baos;
    }
}
