package com.tordafen.lp7.cluster;

import com.tordafen.lp7.LP7SignatureTreeNode;

import java.util.Iterator;
import java.util.Stack;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.SignerInfo;

/**
 * Convert LP7 signatures to CMS signatures.
 */
class LP7toCMSWalker {

    /**
     * Nodes stack.
     */
    static Stack stack = new Stack();

    /**
     * Tree traversal frame.
     */
    final static class Frame {

        // Signature to be converted
        AbstractSignature signature;

        // Counter signatures if it exists
        ASN1EncodableVector counterSignatures;

        // Children iterator
        Iterator childrenIterator;

        //Constructor
        Frame(final LP7SignatureTreeNode aNode) {
            super();

            // Receives the converted SignerInfo of each child once that child's frame is finished.
            counterSignatures = new ASN1EncodableVector();
            signature = (AbstractSignature) aNode.getSignature();
            // The children iterator is taken once, here, so nodes added to the tree later are not
            // seen by this frame.
            childrenIterator = aNode.children().iterator();
        }
        
        // Gets next child in iterator
        Object nextChild() {
            return this.childrenIterator.next();
        }
        
        // Look if exists next children in the iterator
        boolean hasNextChild() {
            return this.childrenIterator.hasNext();
        }
        
        // Adds a new counter signature
        void addCounterSignature(final SignerInfo signerInfo) {
            this.counterSignatures.add(signerInfo);
        }
    }

    /**
     * Pushes a Lp7 signature into the stack.
     * @param aTreeNode the LP7 signature tree node
     * @return a frame object
     * @see LP7toCMSWalker.Frame
     */
    static Frame push(final LP7SignatureTreeNode aTreeNode) {
        // The new frame becomes the top of the static stack, which every caller of this class
        // shares.
        Frame frame = new Frame(aTreeNode);

        stack.push(frame);

        return frame;
    }
}
