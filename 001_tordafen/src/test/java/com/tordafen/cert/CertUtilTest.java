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

	static KeyPair rootKeys, leafKeys, otherKeys;
	static X509Certificate root, leaf, otherRoot, forgedLeaf;

	static X509Certificate issue(String subject, String issuer, KeyPair subjectKeys, KeyPair issuerKeys) throws Exception {
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		generator.setSubjectDN(new X500Principal(subject));
		generator.setIssuerDN(new X500Principal(issuer));
		generator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		generator.setPublicKey(subjectKeys.getPublic());
		generator.setSignatureAlgorithm("SHA256withRSA");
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
		writer.writeObject(new PKCS10CertificationRequest("SHA256withRSA", new X500Principal("CN=Leaf"), leafKeys.getPublic(), null, leafKeys.getPrivate())); // skipped
		writer.writeObject(root);
		writer.close();
		assertArrayEquals(path, CertUtil.loadCertificates(pem, CertUtil.OPENSSL_PEM_ENCODING));

		java.security.cert.CertPath certPath = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(path));
		// A PKCS7 certificate set is DER-sorted, so its order is not the path's.
		Certificate[] pkcs7 = CertUtil.loadCertificates(write("p7", certPath.getEncoded(CertUtil.PKCS7_ENCODING)), CertUtil.PKCS7_ENCODING);
		assertTrue(pkcs7.length == 2 && Arrays.asList(pkcs7).containsAll(Arrays.asList(path)));
		assertArrayEquals(path, CertUtil.loadCertificates(write("pki", certPath.getEncoded(CertUtil.PKIPATH_ENCODING)), CertUtil.PKIPATH_ENCODING));

		byte[] der = leaf.getEncoded();
		byte[] both = Arrays.copyOf(der, der.length + root.getEncoded().length);
		System.arraycopy(root.getEncoded(), 0, both, der.length, root.getEncoded().length);
		assertArrayEquals(path, CertUtil.loadCertificates(write("der", both), null));
	}

	@Test
	public void buildsAndVerifiesAPathFromLooseCertificatesAndTrustedIssuers() throws Exception {
		Certificate[] path = CertUtil.buildCertificatePath(new Certificate[] {leaf}, new Certificate[] {otherRoot, root});
		assertArrayEquals(new Certificate[] {leaf, root}, path);
		CertUtil.verifyCertificatePath(path);
		assertArrayEquals(new Certificate[] {leaf}, CertUtil.buildCertificatePath(new Certificate[] {leaf}, null));
	}

	@Test
	public void refusesBadPaths() {
		refused("No root certificate.", leaf);
		refused("Invalid certificate path.", leaf, otherRoot);
		refused("Invalid certificate verification.", forgedLeaf, root);
		refused("Certificate path is empty.");
	}

	static void refused(String message, Certificate... path) {
		try {
			CertUtil.verifyCertificatePath(path);
			fail("accepted: " + message);
		} catch (LP7InvalidCertificatePathException expected) {
			assertEquals(message, expected.getMessage());
		}
	}
}
