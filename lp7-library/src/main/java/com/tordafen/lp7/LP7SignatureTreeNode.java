package com.tordafen.lp7;

import java.util.Collection;

/**
 * <p>
 * The LP7SignatureTreeNode interface represents a signature and its subtree in a signed document.
 */
public interface LP7SignatureTreeNode
{
	/**
	 * <p>
	 * Returns whether the receiver is a leaf.
	 *
	 * @return <b>true</b> if the receiver is a leaf, <b>false</b> otherwise.
	 */
	public boolean isLeaf();

	/**
	 * <p>
	 * Returns the child nodes of the receiver as a
	 * <b>Collection</b>.
	 *
	 * @return The collection.
	 */
	public Collection children();

	/**
	 * <p>
	 * Returns the child node at index <code>index</code>.
	 *
	 * @param index
	 * The index of the desired child.
	 *
	 * @return The child node at index <code>index</code>.
	 */
	public LP7SignatureTreeNode getChildAt(int index);

	/**
	 * Returns the number of child nodes the receiver
	 * contains.
	 *
	 * @return The number of child nodes.
	 */
	public int getChildCount();

	/**
	 * Returns the signature info, if any.
	 *
	 * @return The signature info.
	 */
	public LP7Signature getSignature();
}
