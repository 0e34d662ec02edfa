package com.tordafen.lp7.exceptions;

/**
 * Extends LP7Exception directly, outside the signature and verification branches. Only handlers
 * for this type or LP7Exception catch it.
 */
public class LP7TransactionException extends LP7Exception {
    /**
     * Creates an LP7TransactionException with the specifid exception message
     *
     * @param message exception message.
     */
    public LP7TransactionException(String message) {
        super(message);
    }

    /**
     * Creates an LP7TransactionException with the specified exception message
     * and underlying stack exception.
     *
     * @param message                   exception message.
     * @param underlyingStackException  underlying stack exception wrapped in this exception.
     */
    public LP7TransactionException(String message, Exception underlyingStackException){
        super(message, underlyingStackException);
    }
}
