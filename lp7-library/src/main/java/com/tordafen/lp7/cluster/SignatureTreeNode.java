/*
 * Holds one signature and its child nodes, keeping the children in ascending signature-index order
 * as they are added. The child list is returned as is by children(), and callers read it by
 * position or by count.
 */
package com.tordafen.lp7.cluster;

import com.tordafen.lp7.LP7Signature;
import com.tordafen.lp7.LP7SignatureTreeNode;

import java.util.Collection;
import java.util.Vector;

class SignatureTreeNode implements LP7SignatureTreeNode {
	private AbstractSignature signature;
	private Vector children;

	SignatureTreeNode (AbstractSignature signature) {
		this.signature = signature;
		children = new Vector();
	}

	/**
	 * The new child is inserted into signature order position.
	 */
	void add (LP7SignatureTreeNode newChild) {
		// Both the new child's signature and each existing child's signature must be
		// AbstractSignature, or the casts throw ClassCastException.
		AbstractSignature newSignature = (AbstractSignature)newChild.getSignature();
		int newSignatureIndex = newSignature.getSignatureIndex();
		int i;

		for (i = 0; i < children.size(); i++) {
			LP7SignatureTreeNode node = (LP7SignatureTreeNode)children.get(i);
			AbstractSignature signature = (AbstractSignature)node.getSignature();

			// The scan stops at the first child with a strictly greater index, so a new child
			// whose index equals existing ones lands after them. For example, indexes 1,3,3 plus a
			// new 3 insert at position 3.
			if (newSignatureIndex < signature.getSignatureIndex())
				break;
		}
		children.add (i, newChild);
	}

	public boolean isLeaf () {
		return getChildCount() == 0;
	}
	public Collection children () {
		return children;
	}
	public LP7SignatureTreeNode getChildAt (int index) {
		return (LP7SignatureTreeNode)children.get (index);
	}
	public int getChildCount () {
		return children.size();
	}
	public LP7Signature getSignature () {
		return signature;
	}
}
