package com.tordafen.lp7;

import com.tordafen.lp7.cluster.LP7ContentFileInformation;

/**
 * <p>
 * This is the base interface for all appellation signatures
 * in a tordafen7 file.  An instance of this implementation
 * can only exist as the root signature in the signature tree.
 */
public interface LP7AppellationSignature extends LP7Signature
{
	/**
	 * This method returns the original number of
	 * the signed tordafen7 file as a byte array.
	 *
	 * @return The original number.
	 */
	public byte[] getOriginalNumber();

	/**
	 * This method returns the original number of
	 * the signed tordafen7 file as a hex string.
	 *
	 * @return The original number.
	 */
	public String getOriginalNumberHex();

	/**
	 * This method returns information about the content
	 * file in the tordafen7 file.
	 *
	 * @return The content file information.
	 */
	public LP7ContentFileInformation getContentFileInformation();
}
