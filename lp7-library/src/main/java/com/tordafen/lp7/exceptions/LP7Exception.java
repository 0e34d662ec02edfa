package com.tordafen.lp7.exceptions;

/**
 * Checked base of all LP7 exceptions, so callers must declare or catch it.
 */
public class LP7Exception extends Exception {

    /**
     * Underlying stack exception wrapped in this exception.
     */
    Exception underlyingException;

    /**
     * Creates an LP7Exception with the specifid exception message
     *
     * @param message exception message.
     */
    public LP7Exception(String message) {
        super(message);
    }

    /**
     * Creates an LP7Excpetion with the specified exception message
     * and underlying stack exception.
     *
     * @param message                   exception message.
     * @param underlyingStackException  underlying stack exception wrapped in this exception.
     */
    public LP7Exception(String message, Exception underlyingStackException){
        super(message);
        // The wrapped exception is stored only here and is not handed to super. getCause()
        // therefore returns null and stack traces do not show it.
        this.underlyingException = underlyingStackException;
    }

    /**
     * Returns underlying stack exception        wrapped in this exception, or null if no such exception exists.
     *
     * @return underlying stack exception wrapped in this exception, or null if no such exception exists.
     */
    public Exception getUnderlyingException(){
        return underlyingException;
    }
}
