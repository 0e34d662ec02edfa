package com.tordafen.lp7.cluster;

import java.security.cert.X509CertSelector;

import org.bouncycastle.asn1.DEROctetString;

/**
 * Identifies a signer certificate by issuer and serial number, or by subject key identifier.
 */
class LP7SignerId extends X509CertSelector {
	/**
	 * Takes the key identifier as a SignerIdentifier carries it; the selector matches its DER
	 * OCTET STRING encoding.
	 */
	public void setSubjectKeyIdentifier(byte[] keyIdentifier) {
		super.setSubjectKeyIdentifier(keyIdentifier == null ? null : new DEROctetString(keyIdentifier).getDEREncoded());
	}
}
