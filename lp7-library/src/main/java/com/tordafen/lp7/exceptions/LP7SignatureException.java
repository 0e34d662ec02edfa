package com.tordafen.lp7.exceptions;

/**
 * Common base of the original, counter and appellation signature exceptions. The verification
 * exceptions are a separate branch and are not caught by it.
 */
public class LP7SignatureException extends LP7Exception {

    /**
     * Creates an LP7SignatureException with the specifid exception message
     *
     * @param message exception message.
     */
    public LP7SignatureException(String message) {
        super(message);
    }

    /**
     * Creates an LP7SignatureException with the specified exception message
     * and underlying stack exception.
     *
     * @param message                   exception message.
     * @param underlyingStackException  underlying stack exception wrapped in this exception.
     */
    public LP7SignatureException(String message, Exception underlyingStackException){
        super(message, underlyingStackException);
    }

}
