package com.tordafen.lp7;

/**
 * <p>
 * This is the base interface for all counter signatures
 * in a tordafen7 file.  An instance of this implementation
 * can either be the root of a signature subtree or an upper level
 * signature.
 */
public interface LP7CounterSignature extends LP7Signature
{
	/**
	 * This method returns the special mention string of the signature.
	 *
	 * @return The string if any, null otherwise.
	 */
	public String getSpecialMention();
}
