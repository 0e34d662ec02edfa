package com.tordafen.lp7.exceptions;

/**
 * Raised when a time-stamp token or its TSA certificate does not pass validation.
 */
public class TSPValidationException extends TSPException {
    /**
     * Creates a TSPValidationException with the specified exception message
     *
     * @param message exception message.
     */
    public TSPValidationException(String message) {
        super(message);
    }
}
