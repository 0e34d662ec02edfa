package com.tordafen.lp7.exceptions;

/**
 * Subtype of LP7SignatureException with no state of its own, so handlers for LP7SignatureException
 * or LP7Exception also catch it.
 */
public class LP7AppellationSignatureException extends LP7SignatureException {
    /**
     * Creates an LP7AppellationSignatureException with the specifid exception message
     *
     * @param message exception message.
     */
    public LP7AppellationSignatureException(String message) {
        super(message);
    }

    /**
     * Creates an LP7AppellationSignatureException with the specified exception message
     * and underlying stack exception.
     *
     * @param message                   exception message.
     * @param underlyingStackException  underlying stack exception wrapped in this exception.
     */
    public LP7AppellationSignatureException(String message, Exception underlyingStackException){
        super(message, underlyingStackException);
    }

}
