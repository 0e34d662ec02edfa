package com.tordafen.lp7.exceptions;

/**
 * Raised when a time-stamp request, response or token is refused.
 */
public class TSPException extends LP7Exception {
    /**
     * Creates a TSPException with the specified exception message
     *
     * @param message exception message.
     */
    public TSPException(String message) {
        super(message);
    }

    /**
     * Creates a TSPException with the specified exception message
     * and underlying stack exception.
     *
     * @param message                   exception message.
     * @param underlyingStackException  underlying stack exception wrapped in this exception.
     */
    public TSPException(String message, Exception underlyingStackException) {
        super(message, underlyingStackException);
    }
}
