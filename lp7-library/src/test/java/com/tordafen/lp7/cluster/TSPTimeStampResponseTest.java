/*
 * Exercises the time-stamp classes against a TSA built in process with Bouncy Castle. Each request
 * is answered by TimeStampResponseGenerator, encoded, then parsed back through
 * TSPTimeStampResponse. One RSA key pair backs two self-issued certificates that differ only in
 * the timeStamping extended key usage. Each refusal case changes one input to respond and matches
 * a fragment of the TSPException message that validate raises.
 */
package com.tordafen.lp7.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tordafen.lp7.exceptions.TSPException;
import com.tordafen.lp7.exceptions.TSPValidationException;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

public class TSPTimeStampResponseTest {

	/**
	 * Created once in makeTsa and shared by every test, so both certificates certify the same
	 * public key.
	 */
	static KeyPair tsaKeys;
	static X509Certificate tsaCertificate, plainCertificate;

	static X509Certificate certificate(boolean timeStamping) throws Exception {
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		generator.setSerialNumber(BigInteger.ONE);
		generator.setIssuerDN(new X500Principal("CN=TSA"));
		generator.setSubjectDN(new X500Principal("CN=TSA"));
		// Starting a minute back makes the certificate already valid when tokens are generated
		// right away.
		generator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		generator.setPublicKey(tsaKeys.getPublic());
		generator.setSignatureAlgorithm("SHA256withRSA");
		if (timeStamping) {
			// Critical, with timeStamping alone, the form TSPUtil.validateCertificate accepts;
			// plainCertificate has no extended key usage.
			generator.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		}
		return generator.generate(tsaKeys.getPrivate(), "BC");
	}

	@BeforeClass
	public static void makeTsa() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		tsaKeys = generator.generateKeyPair();
		tsaCertificate = certificate(true);
		plainCertificate = certificate(false);
	}

	static TSPTimeStampRequest request(String data) throws Exception {
		TSPTimeStampRequestGenerator generator = new TSPTimeStampRequestGenerator();
		// Asking for the certificate makes validate require one in the token, which the third
		// refusal case relies on.
		generator.setCertReq(true);
		return generator.generate(TSPAlgorithms.SHA1, MessageDigest.getInstance("SHA-1").digest(data.getBytes()));
	}

	/** What a TSA that accepts these digest algorithms, and includes its certificate if withCertificate, answers. */
	static TSPTimeStampResponse respond(TSPTimeStampRequest request, Set acceptedAlgorithms, boolean withCertificate) throws Exception {
		// Tokens are signed with SHA-1 under policy "1.2.3", the value the first test reads back.
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(tsaKeys.getPrivate(), tsaCertificate, TSPAlgorithms.SHA1, "1.2.3");
		tokens.setCertificatesAndCRLs(CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(withCertificate ? Collections.singleton(tsaCertificate) : Collections.emptySet()), "BC"));
		// acceptedAlgorithms decides whether the request's SHA-1 imprint is granted; 10 is the
		// token serial number.
		byte[] encoded = new TimeStampResponseGenerator(tokens, acceptedAlgorithms)
				.generate(request.request, BigInteger.TEN, new Date(), "BC").getEncoded();
		return new TSPTimeStampResponse(new ByteArrayInputStream(encoded));
	}

	@Test
	public void aResponseToTheRequestGivesAVerifiedToken() throws Exception {
		TSPTimeStampRequest request = request("signature");
		TSPTimeStampResponse response = respond(request, TSPAlgorithms.ALLOWED, true);
		response.validate(request);
		TSPTimeStampToken token = response.getTimeStampToken();
		// verify compares the signingCertificate attribute with tsaCertificate, checks its
		// extended key usage, then checks the signature.
		token.verify();
		assertEquals("1.2.3", token.getPolicy());
		assertEquals(tsaCertificate, token.getCertificate());
	}

	@Test
	public void responsesThatDoNotAnswerTheRequestAreRefused() throws Exception {
		TSPTimeStampRequest request = request("signature");
		// A response to another request carries another imprint and nonce, so the library's check
		// fails.
		refused(respond(request("other signature"), TSPAlgorithms.ALLOWED, true), request, "does not answer");
		// A TSA accepting only SHA-256 rejects the SHA-1 request, so the status is not granted.
		refused(respond(request, Collections.singleton(TSPAlgorithms.SHA256), true), request, "not granted");
		// The token has no certificate while the request set certReq.
		refused(respond(request, TSPAlgorithms.ALLOWED, false), request, "No TSA certificate");
	}

	static void refused(TSPTimeStampResponse response, TSPTimeStampRequest request, String message) throws Exception {
		try {
			response.validate(request);
			// fail throws an AssertionError, which the TSPException catch below does not swallow.
			fail("accepted: " + message);
		} catch (TSPException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains(message));
		}
	}

	@Test(expected = TSPValidationException.class)
	public void aTsaCertificateNotForTimeStampingIsRefused() throws Exception {
		// tsaCertificate passes; plainCertificate lacks the timeStamping usage and raises the
		// expected exception.
		TSPUtil.validateCertificate(tsaCertificate);
		TSPUtil.validateCertificate(plainCertificate);
	}
}
