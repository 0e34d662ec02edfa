package com.tordafen.cert;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Enumeration;

/**
 * Holds the key entry of a PKCS#12 file: its private key and its certificate chain, leaf first,
 * root last.
 */
public class CertificateManager {

	private PrivateKey privateKey;

	private Certificate[] certificates;

	/**
	 * Loads the first key entry of the PKCS#12 file; the store password is also the key password.
	 */
	public void loadFromPkcs12File(String pkcs12FileName, char[] password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(pkcs12FileName);
		try {
			keyStore.load(in, password);
		} finally {
			in.close();
		}
		for (Enumeration aliases = keyStore.aliases(); aliases.hasMoreElements();) {
			String alias = (String) aliases.nextElement();
			if (keyStore.isKeyEntry(alias)) {
				privateKey = (PrivateKey) keyStore.getKey(alias, password);
				certificates = keyStore.getCertificateChain(alias);
				return;
			}
		}
		throw new KeyStoreException("No private key found in " + pkcs12FileName);
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public Certificate[] getAllCertificates() {
		return certificates;
	}
}
