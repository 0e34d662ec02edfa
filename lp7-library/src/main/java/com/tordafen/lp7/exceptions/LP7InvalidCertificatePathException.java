package com.tordafen.lp7.exceptions;

import java.security.cert.Certificate;

/**
 * Extends LP7Exception directly rather than LP7VerificationException, so it carries a certificate
 * path instead of a signature.
 */
public class LP7InvalidCertificatePathException extends LP7Exception {

    /**
     * Certificate path that can be used to troubleshoot the exception
     */
    private Certificate[] certificatePath;

    /**
     * Creates an LP7InvalidCeticiateException with the specified exception message
     * and certificate path.
     *
     * @param message            exception message.
     * @param certificatePath    certificate path that can be used for troubleshooting.
     */
    public LP7InvalidCertificatePathException(String message, Certificate[] certificatePath) {
        super(message);
        // The array reference is stored as given and may be null. Later changes the caller makes
        // to the array show through getCertificatePath.
        this.certificatePath = certificatePath;
    }

    /**
     * Creates an LP7InvalidCeticiateException with the specified exception message,
     * certificate path, and underlying stack exception.
     *
     * @param message                   exception message.
     * @param certificatePath           certificate path that can be used for troubleshooting.
     * @param underlyingStackException  underlying stack exception wrapped in this exception.
     */
    public LP7InvalidCertificatePathException(String message, Certificate[] certificatePath, Exception underlyingStackException) {
        super(message, underlyingStackException);
        this.certificatePath = certificatePath;
    }

    /**
     * Returns certificate path.
     *
     * @return certificate path.
     */
    public Certificate[] getCertificatePath(){
        // Returns the stored array itself, so changes made by the caller reach this exception.
        return this.certificatePath;
    }

}
