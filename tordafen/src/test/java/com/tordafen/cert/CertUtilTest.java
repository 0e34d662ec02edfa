/*
 * Tests CertUtil's loading of certificates from several encodings and its path building and
 * verification, on small RSA certificates made once before the tests run. The static keys and
 * certificates are shared by every test, and issue is also called from LP7CommandTest. refused
 * checks that verifyCertificatePath throws LP7InvalidCertificatePathException with an exact
 * message, so those message texts are part of what these tests pin down.
 */
package com.tordafen.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tordafen.pkcs12.Pkcs12AppletUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertUtilTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * otherKeys signs both the unrelated root and the forged leaf, and is also used as a subject
	 * key in later tests.
	 */
	static KeyPair rootKeys, leafKeys, otherKeys;
	static X509Certificate root, leaf, otherRoot, forgedLeaf;

	public static X509Certificate issue(String subject, String issuer, KeyPair subjectKeys, KeyPair issuerKeys) throws Exception {
		// Valid until one day from now, without the CA flag.
		return issue(subject, issuer, subjectKeys, issuerKeys, System.currentTimeMillis() + 86400000L, false);
	}

	/** With notAfter in the past, an expired certificate; with ca, one marked as a CA. */
	public static X509Certificate issue(String subject, String issuer, KeyPair subjectKeys, KeyPair issuerKeys, long notAfter, boolean ca) throws Exception {
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		// nanoTime gives distinct serials to certificates issued within the same millisecond.
		generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		generator.setSubjectDN(new X500Principal(subject));
		generator.setIssuerDN(new X500Principal(issuer));
		// notBefore is one day and one minute before notAfter; e.g. a notAfter 60 s in the past
		// puts the whole window in the past, which is how callers make an expired certificate.
		generator.setNotBefore(new Date(notAfter - 86400000L - 60000));
		generator.setNotAfter(new Date(notAfter));
		generator.setPublicKey(subjectKeys.getPublic());
		generator.setSignatureAlgorithm("SHA256withRSA");
		if (ca) {
			// Critical basic constraints with cA true; when ca is false no basic constraints
			// extension is added, so such a certificate must not be accepted as an issuer.
			generator.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
		}
		// Signed with the issuer's private key through the BouncyCastle provider; the issuer name
		// and the signing key are chosen independently, so a mismatch gives a certificate whose
		// names chain but whose signature does not.
		return generator.generate(issuerKeys.getPrivate(), "BC");
	}

	@BeforeClass
	public static void makeCertificates() throws Exception {
		rootKeys = Pkcs12AppletUtil.generateKeyPair("RSA", 1024);
		leafKeys = Pkcs12AppletUtil.generateKeyPair("RSA", 1024);
		otherKeys = Pkcs12AppletUtil.generateKeyPair("RSA", 1024);
		root = issue("CN=Root", "CN=Root", rootKeys, rootKeys);
		leaf = issue("CN=Leaf", "CN=Root", leafKeys, rootKeys);
		otherRoot = issue("CN=Other", "CN=Other", otherKeys, otherKeys);
		// Same subject and issuer names as leaf but signed by otherKeys, so it chains to root by
		// name yet fails the check against root's key.
		forgedLeaf = issue("CN=Leaf", "CN=Root", leafKeys, otherKeys);
	}

	static File write(String name, byte[] data) throws Exception {
		File file = new File(folder.getRoot(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	@Test
	public void loadsCertificatesFromEveryEncoding() throws Exception {
		Certificate[] path = {leaf, root};
		File pem = new File(folder.getRoot(), "certs.pem");
		PEMWriter writer = new PEMWriter(new FileWriter(pem));
		writer.writeObject(leaf);
		// The certification request between the two certificates checks that the PEM loader passes
		// over objects that are not certificates and still returns leaf then root.
		writer.writeObject(new PKCS10CertificationRequest("SHA256withRSA", new X500Principal("CN=Leaf"), leafKeys.getPublic(), null, leafKeys.getPrivate())); // skipped
		writer.writeObject(root);
		writer.close();
		assertArrayEquals(path, CertUtil.loadCertificates(pem, CertUtil.OPENSSL_PEM_ENCODING));

		// Leaf then root, encoded once as a CertPath and written out in both its PKCS7 and PkiPath
		// forms.
		java.security.cert.CertPath certPath = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(path));
		// A PKCS7 certificate set is DER-sorted, so its order is not the path's.
		Certificate[] pkcs7 = CertUtil.loadCertificates(write("p7", certPath.getEncoded(CertUtil.PKCS7_ENCODING)), CertUtil.PKCS7_ENCODING);
		assertTrue(pkcs7.length == 2 && Arrays.asList(pkcs7).containsAll(Arrays.asList(path)));
		// PkiPath keeps the path order, so here the exact array is expected.
		assertArrayEquals(path, CertUtil.loadCertificates(write("pki", certPath.getEncoded(CertUtil.PKIPATH_ENCODING)), CertUtil.PKIPATH_ENCODING));

		byte[] der = leaf.getEncoded();
		// Two DER certificates back to back with a null encoding argument: the loader must read
		// both from the one file, leaf first.
		byte[] both = Arrays.copyOf(der, der.length + root.getEncoded().length);
		System.arraycopy(root.getEncoded(), 0, both, der.length, root.getEncoded().length);
		assertArrayEquals(path, CertUtil.loadCertificates(write("der", both), null));
	}

	@Test
	public void buildsAndVerifiesAPathFromLooseCertificatesAndTrustedIssuers() throws Exception {
		// Only the leaf is loose; the builder must pick root from the trusted issuers because its
		// subject matches leaf's issuer, passing over otherRoot.
		Certificate[] path = CertUtil.buildCertificatePath(new Certificate[] {leaf}, new Certificate[] {otherRoot, root});
		assertArrayEquals(new Certificate[] {leaf, root}, path);
		CertUtil.verifyCertificatePath(path);
		// With no trusted issuers nothing can be added, and the lone leaf comes back as the whole
		// path.
		assertArrayEquals(new Certificate[] {leaf}, CertUtil.buildCertificatePath(new Certificate[] {leaf}, null));

		// A CA intermediate signed by root carries otherKeys, which then signs the user
		// certificate, giving a three-level path whose middle link has the CA flag.
		X509Certificate ca = issue("CN=CA", "CN=Root", otherKeys, rootKeys, System.currentTimeMillis() + 86400000L, true);
		CertUtil.verifyCertificatePath(new Certificate[] {issue("CN=User", "CN=CA", leafKeys, otherKeys), ca, root});
	}

	@Test(timeout = 10000)
	public void crossCertifiedIssuersEndThePath() throws Exception {
		// A is issued by B and B by A, so following issuers loops; the timeout fails the test if
		// the builder never stops, and each certificate is expected once.
		X509Certificate a = issue("CN=A", "CN=B", leafKeys, otherKeys), b = issue("CN=B", "CN=A", otherKeys, leafKeys);
		assertArrayEquals(new Certificate[] {a, b}, CertUtil.buildCertificatePath(new Certificate[] {a, b}, null));
	}

	@Test
	public void refusesBadPaths() {
		// Cases in order: a leaf with no issuer in the path, an issuer whose name is not the
		// leaf's issuer, a forged signature and an empty argument list.
		refused("No root certificate.", leaf);
		refused("Invalid certificate path.", leaf, otherRoot);
		refused("Invalid certificate verification.", forgedLeaf, root);
		refused("Certificate path is empty.");
	}

	@Test
	public void refusesExpiredCertificatesAndIssuersThatAreNoCa() throws Exception {
		// Self-signed, with notAfter one minute ago.
		refused("Certificate not valid at this date.", issue("CN=Old", "CN=Old", leafKeys, leafKeys, System.currentTimeMillis() - 60000, false));
		// The user certificate's issuer is leaf, which was issued without the CA flag.
		refused("Issuer is not a CA certificate.", issue("CN=User", "CN=Leaf", otherKeys, leafKeys), leaf, root);
	}

	static void refused(String message, Certificate... path) {
		try {
			CertUtil.verifyCertificatePath(path);
			// Reached only when no exception was thrown; the message names the case that was
			// accepted.
			fail("accepted: " + message);
		} catch (LP7InvalidCertificatePathException expected) {
			// Any other exception type is not caught here and fails the test with that exception.
			assertEquals(message, expected.getMessage());
		}
	}
}
