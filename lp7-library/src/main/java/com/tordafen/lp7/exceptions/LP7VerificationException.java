package com.tordafen.lp7.exceptions;

import com.tordafen.lp7.LP7Signature;

/**
 * Base of the verification exceptions. Unlike LP7SignatureException it records the LP7Signature
 * involved, and neither constructor checks that reference for null.
 */
public class LP7VerificationException extends LP7Exception {

    /**
     * LP7Signature on which signature or certificate verification failed.
     */
    private LP7Signature signature;

    /**
     * Creates an LP7VerificationException with the specified exception message
     * and the signature on which certificate or signature verification failed.
     *
     * @param message   exception message.
     * @param signature signature on which signature or certificate verification failed.
     */
    public LP7VerificationException(String message, LP7Signature signature) {
        super(message);
        this.signature = signature;
    }

    /**
     * Creates an LP7VerificationException with the specified exception message,
     * the signature on which certificate or signature verification failed, and
     * the underlying stack exception.
     *
     * @param message                   exception message.
     * @param signature                 signature on which signature or certificate verification failed.
     * @param underlyingStackException  underlying stack exception wrapped in this exception.
     */
    public LP7VerificationException(String message, LP7Signature signature, Exception underlyingStackException) {
        super(message, underlyingStackException);
        // The signature is stored after super returns, so the message and wrapped exception are
        // already set.
        this.signature = signature;
    }

    /**
     * Returns signature on which signature or certificate verification failed.
     *
     * @return signature on which certificate signature verification failed.
     */
    public LP7Signature getSignature() {
        // Returns the reference given at construction, which may be null.
        return this.signature;
    }
}
