package com.tordafen.cert;

import java.security.cert.Certificate;

/**
 * Certificate path exception for LP7 validation.
 */
public class LP7InvalidCertificatePathException extends Exception {
	
	/**
	 * The path passed to the constructor, which may be null.
	 */
	private Certificate[] certificatePath;
	
	public LP7InvalidCertificatePathException(String message, Certificate[] certificatePath) {
		super(message);
		this.certificatePath = certificatePath;
	}
	
	public LP7InvalidCertificatePathException(String message, Certificate[] certificatePath, Exception ex) {
		super(message, ex);
		this.certificatePath = certificatePath;
	}
	
	/**
	 * Retorna el camino de certificacion invalido
	 * 
	 * @return
	 */
	public Certificate[] getCertificatePath() {
		// Returns the same array reference it was given, not a copy.
		return certificatePath;
	}
}
