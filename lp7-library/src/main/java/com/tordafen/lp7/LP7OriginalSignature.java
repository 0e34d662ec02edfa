package com.tordafen.lp7;

/**
 * <p>
 * This is the base interface for all original signatures
 * in a tordafen7 file.
 */
public interface LP7OriginalSignature extends LP7Signature
{
    /**
     * This method returns the special mention string of the signature.
     *
     * @return The string if any, null otherwise.
     */
    public String getSpecialMention();
}
