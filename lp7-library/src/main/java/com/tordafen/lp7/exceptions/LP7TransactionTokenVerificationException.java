/*
 * Marks a verification failure as transaction-token-related, carrying the affected LP7Signature.
 */
package com.tordafen.lp7.exceptions;

import com.tordafen.lp7.LP7Signature;

public class LP7TransactionTokenVerificationException extends LP7VerificationException {

    /**
     * Both constructors only forward their arguments, including any wrapped cause, to
     * LP7VerificationException.
     */
    public LP7TransactionTokenVerificationException(String message, LP7Signature signature) {
        super(message, signature);
    }

    public LP7TransactionTokenVerificationException(String message, LP7Signature signature, Exception underlyingStackException) {
        super(message, signature, underlyingStackException);
    }

}
