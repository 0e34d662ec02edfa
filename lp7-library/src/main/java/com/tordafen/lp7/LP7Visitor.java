package com.tordafen.lp7;

/**
 * This interface is the base for all concrete LP7 signature visitors.
 */
public interface LP7Visitor
{
	/**
	 * Visit an appellation signature tree.
	 */
	public void caseLP7AppellationSignature(LP7AppellationSignature node);

	/**
	 * Visit an original signature subtree.
	 */
	public void caseLP7OriginalSignature(LP7OriginalSignature node);

	/**
	 * Visit a counter signature subtree.
	 */
	public void caseLP7CounterSignature(LP7CounterSignature node);
}
