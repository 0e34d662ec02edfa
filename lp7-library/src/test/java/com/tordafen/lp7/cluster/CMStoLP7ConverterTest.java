/*
 * Checks that buildCertificatePath starts at the certificate the signer id selects and follows
 * issuers. The path ends once two issuers that certify each other have both been added.
 */
package com.tordafen.lp7.cluster;

import static org.junit.Assert.assertArrayEquals;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

public class CMStoLP7ConverterTest {

	static X509Certificate issue(String subject, String issuer, KeyPair keys) throws Exception {
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		// All certificates share serial 1 and one key pair, so only the subject and issuer names
		// set them apart.
		generator.setSerialNumber(BigInteger.ONE);
		generator.setSubjectDN(new X500Principal(subject));
		generator.setIssuerDN(new X500Principal(issuer));
		generator.setNotBefore(new Date());
		generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		generator.setPublicKey(keys.getPublic());
		generator.setSignatureAlgorithm("SHA256withRSA");
		return generator.generate(keys.getPrivate(), "BC");
	}

	/**
	 * The timeout fails a path builder that loops on the A–B cycle rather than letting it hang.
	 */
	@Test(timeout = 10000)
	public void crossCertifiedIssuersEndTheSignerPath() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		// Signer is issued by A, A by B and B by A again. The input order is reversed, so the
		// expected order must come from chaining.
		X509Certificate signer = issue("CN=Signer", "CN=A", keys), a = issue("CN=A", "CN=B", keys), b = issue("CN=B", "CN=A", keys);
		LP7SignerId id = new LP7SignerId();
		id.setCertificate(signer);
		assertArrayEquals(new Certificate[] {signer, a, b}, CMStoLP7Converter.buildCertificatePath(Arrays.asList(b, a, signer), id));
	}
}
