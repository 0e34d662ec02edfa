package com.tordafen.lp7.exceptions;

/**
 * Extends LP7Exception directly, so handlers written only for LP7SignatureException or
 * LP7VerificationException do not catch it.
 */
public class LP7SignatureNotSupportedException extends LP7Exception {
    /**
     * Creates an LP7SignatureNotSupportedException with the specifid exception message
     *
     * @param message exception message.
     */
    public LP7SignatureNotSupportedException(String message) {
        super(message);
    }

    /**
     * Creates an LP7SignatureNotSupportedException with the specified exception message
     * and underlying stack exception.
     *
     * @param message                   exception message.
     * @param underlyingStackException  underlying stack exception wrapped in this exception.
     */
    public LP7SignatureNotSupportedException(String message, Exception underlyingStackException){
        super(message, underlyingStackException);
    }
}
