package com.tordafen.lp7.cluster;

/**
 * Signature tree internal representation.
 */
class SignatureTree {

    // Root node
    private SignatureTreeNode rootNode;

    // Number of signatures in the tree
    private int nbSignatures;

    // Constructor
    SignatureTree(final SignatureTreeNode aRootNode, final int aNbSignatures) {
        this.rootNode = aRootNode;
        // The count is stored as given and is not checked against the nodes reachable from the
        // root.
        this.nbSignatures = aNbSignatures;
    }

    // Returns the rootNode of the tree
    SignatureTreeNode getRootNode() {
        return this.rootNode;
    }

    // Returns the number of signatures in the tree
    int getNbSignatures() {
        return this.nbSignatures;
    }
}
