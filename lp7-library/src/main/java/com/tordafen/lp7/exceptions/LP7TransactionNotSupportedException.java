package com.tordafen.lp7.exceptions;

/**
 * Extends LP7Exception directly, not LP7TransactionException, so handlers for
 * LP7TransactionException do not catch it.
 */
public class LP7TransactionNotSupportedException extends LP7Exception {
    /**
     * Creates an LP7TransactionNotSupportedException with the specifid exception message
     *
     * @param message exception message.
     */
    public LP7TransactionNotSupportedException(String message) {
        super(message);
    }

    /**
     * Creates an LP7TransactionNotSupportedException with the specified exception message
     * and underlying stack exception.
     *
     * @param message                   exception message.
     * @param underlyingStackException  underlying stack exception wrapped in this exception.
     */
    public LP7TransactionNotSupportedException(String message, Exception underlyingStackException){
        super(message, underlyingStackException);
    }
}
