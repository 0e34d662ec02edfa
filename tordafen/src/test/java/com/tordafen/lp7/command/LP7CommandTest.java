/*
 * Exercises the lp7 command line end to end by calling LP7Command.main with argument arrays and
 * reading what it prints. makeFiles builds the shared files once in a temporary folder: two
 * PKCS#12 keys, a text file, and a chain of documents in which each step reads the previous step's
 * output. Most tests check printed messages and, for failures, that no output file appears; some
 * load documents through LP7DocumentFactory directly. LP7TimeStampTest reuses folder, dir,
 * makeFiles, lp7 and run, so their signatures and the file names are shared by both classes.
 */
package com.tordafen.lp7.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tordafen.cert.CertUtilTest;
import com.tordafen.cert.CertificateManager;
import com.tordafen.lp7.LP7Document;
import com.tordafen.lp7.LP7DocumentFactory;
import com.tordafen.lp7.cluster.LP7Crypto;
import com.tordafen.lp7.cluster.LP7SignerLocation;
import com.tordafen.pkcs12.Pkcs12AppletUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.jce.X509Principal;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LP7CommandTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Folder path with a trailing separator, so file names can be appended directly; it is set
	 * only in makeFiles, which must run before lp7 or run use it.
	 */
	static String dir;

	static final byte[] CONTENT = "Contract text to be signed.\n".getBytes();

	/** Makes a self-signed RSA key in a PKCS#12 file with the project's own helper. */
	public static File makePkcs12(File file, String commonName, String password) throws Exception {
		Hashtable attributes = new Hashtable();
		attributes.put(X509Principal.CN, commonName);
		Vector order = new Vector();
		order.add(X509Principal.CN);
		KeyPair keyPair = Pkcs12AppletUtil.generateKeyPair("RSA", 1024);
		long now = System.currentTimeMillis();
		// Valid from one minute ago, so small clock differences do not make it not yet valid,
		// until one day from now.
		Certificate certificate = Pkcs12AppletUtil.generateSelfSignedCertificate(attributes, order, now - 60000, now + 86400000L, keyPair);
		// The alias is the common name, and the path holds only the self-signed certificate.
		Pkcs12AppletUtil.saveToPkcs12File(file, commonName, password.toCharArray(), keyPair.getPrivate(), new Certificate[] {certificate});
		return file;
	}

	@BeforeClass
	public static void makeFiles() throws Exception {
		dir = folder.getRoot().getPath() + File.separator;
		makePkcs12(new File(dir + "app.p12"), "Appellation", "apppass");
		makePkcs12(new File(dir + "tx.p12"), "Transaction", "txpass");
		Files.write(new File(dir + "doc.txt").toPath(), CONTENT);
		// Each command below reads the file the one before it wrote, so their order matters; lp7
		// adds app.p12 as signature key and tx.p12 as transaction key.
		lp7("-create", "-sourcefile", dir + "doc.txt", "-destfile", dir + "created.lp7", "-location", "FR;Paris;1 rue de la Paix");
		lp7("-sign", "-sourcefile", dir + "created.lp7", "-destfile", dir + "signed.lp7");
		// The original signature gets two countersignatures, each saved and loaded again.
		lp7("-countersign", "-targetsign", "1", "-sourcefile", dir + "signed.lp7", "-destfile", dir + "counter1.lp7", "-location", "FR;Nice");
		// The two countersignatures get different locations, so each one's bytes can be told
		// apart; the tamper test relies on finding "Nice".
		lp7("-countersign", "-targetsign", "1", "-sourcefile", dir + "counter1.lp7", "-destfile", dir + "counter2.lp7", "-location", "FR;Lyon");
	}

	/** Runs LP7Command.main and returns what it printed. */
	static String lp7(String... args) {
		// A mutable copy, since Arrays.asList returns a fixed-size list that addAll cannot grow.
		List<String> all = new ArrayList<String>(Arrays.asList(args));
		// The key options go last, after the action's own options.
		all.addAll(Arrays.asList("-signature", dir + "app.p12", "apppass", "-transaction", dir + "tx.p12", "txpass"));
		return run(all.toArray(new String[0]));
	}

	static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush sends each println into the buffer at once; the original stream is restored in
		// finally even when main throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			LP7Command.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	/**
	 * Copies a fixture file with the lowest bit flipped in the middle byte of the first match of
	 * find; e.g. "Contract" (8 bytes) gets byte i + 4 flipped, turning 'r' into 's', so the text
	 * reads "Contsact".
	 */
	static File tampered(String source, String name, byte[] find) throws Exception {
		byte[] data = Files.readAllBytes(new File(dir + source).toPath());
		// The loop has no upper bound and ends at the first match, so find must occur in the file.
		for (int i = 0; ; i++) {
			if (Arrays.equals(Arrays.copyOfRange(data, i, i + find.length), find)) {
				data[i + find.length / 2] ^= 1;
				break;
			}
		}
		File file = new File(dir + name);
		Files.write(file.toPath(), data);
		return file;
	}

	@Test
	public void helpVersionAndUnknownAction() {
		// With no arguments the usage text is printed.
		assertTrue(run().startsWith("Usage: lp7"));
		assertTrue(run("-help").contains("-countersign : action to countersign"));
		assertEquals("LP7 v1.0 beta", run("-version").trim());
		assertTrue(run("-bogus").startsWith("Unrecognized action: -bogus"));
	}

	@Test
	public void createThenOpenAndExtract() throws Exception {
		String tree = run("-open", "-sourcefile", dir + "created.lp7");
		// The -open output names the creating and transaction signers by subject.
		assertTrue(tree, tree.contains("Created by CN=Appellation"));
		assertTrue(tree.contains("Transaction sign by CN=Transaction"));

		// With -destfile the same tree text goes to a file instead.
		run("-open", "-sourcefile", dir + "created.lp7", "-destfile", dir + "tree.txt");
		assertTrue(new String(Files.readAllBytes(new File(dir + "tree.txt").toPath())).contains("Created by CN=Appellation"));

		run("-extractcontent", "-sourcefile", dir + "created.lp7", "-destfile", dir + "content.txt");
		// Extraction must give back exactly the bytes of the source text.
		assertArrayEquals(CONTENT, Files.readAllBytes(new File(dir + "content.txt").toPath()));
	}

	@Test
	public void createWritesNextToTheSourceByDefault() {
		// Without -destfile, the output name is the source name with .lp7 appended.
		lp7("-create", "-sourcefile", dir + "doc.txt");
		assertTrue(new File(dir + "doc.txt.lp7").exists());
	}

	@Test
	public void signAndCountersignKeepEverySignatureAcrossSaves() {
		// counter2.lp7 already holds two countersignatures, so the count of three checked below
		// means this call added exactly one.
		String out = lp7("-countersign", "-targetsign", "1,2", "-sourcefile", dir + "counter2.lp7", "-destfile", dir + "counter3.lp7");
		assertTrue(out, out.contains("Countersign action sucessfully"));

		String tree = run("-open", "-sourcefile", dir + "counter3.lp7");
		assertTrue(tree, tree.contains("Created by") && tree.contains("Signed by"));
		// Splitting on the label gives one more piece than there are occurrences, hence the minus
		// one.
		assertEquals(3, tree.split("Countersigned by").length - 1);
		// Checks the exact spacing of a nested entry's separator and Version line, which depends
		// on its depth in the tree.
		assertTrue(tree, tree.contains("            --------------------\n             Version"));
	}

	@Test
	public void missingValuesAndBadTargetWriteNothing() {
		assertEquals("-sourcefile must be used", lp7("-sign").trim());
		// run rather than lp7, so -signature gets a single value instead of file and password.
		assertEquals("-signature must contain the p12 signature file and its password", run("-create", "-sourcefile", dir + "doc.txt", "-signature", "x").trim());
		assertEquals("-destfile must be used", run("-extractcontent", "-sourcefile", dir + "created.lp7").trim());
		// created.lp7 holds only its creation signature, so target 3 does not exist, and nothing
		// may be written.
		String out = lp7("-countersign", "-targetsign", "3", "-sourcefile", dir + "created.lp7", "-destfile", dir + "none.lp7");
		assertTrue(out, out.contains("Signature to be countersigned doesn't exist."));
		assertFalse(new File(dir + "none.lp7").exists());
	}

	@Test
	public void wrongPasswordStopsTheAction() {
		// The wrong password is given for the appellation key file, the transaction key stays
		// valid.
		String out = run("-create", "-sourcefile", dir + "doc.txt", "-destfile", dir + "badpass.lp7",
				"-signature", dir + "app.p12", "wrong", "-transaction", dir + "tx.p12", "txpass");
		assertTrue(out, out.startsWith("Can't load appellation certificate !"));
		assertFalse(new File(dir + "badpass.lp7").exists());
	}

	@Test
	public void tamperedFilesAreRefusedAndAGoodFileStillVerifiesAfterwards() throws Exception {
		File content = tampered("created.lp7", "content.lp7", "Contract".getBytes());
		String out = lp7("-sign", "-sourcefile", content.getPath(), "-destfile", dir + "t1.lp7");
		// The altered content no longer matches the hash in the appellation signature, so signing
		// stops with that exception and t1.lp7 is not written.
		assertTrue(out, out.contains("LP7AppellationSignatureException: Content hash"));
		assertFalse(new File(dir + "t1.lp7").exists());

		// The first of two countersignatures fails, with the second still to be verified.
		File signature = tampered("counter2.lp7", "signature.lp7", "Nice".getBytes());
		out = run("-open", "-sourcefile", signature.getPath());
		assertFalse(out, out.contains("Verify action sucessfully"));

		// A good file still verifying after the failures shows that they leave nothing behind that
		// affects later loads.
		out = run("-open", "-sourcefile", dir + "signed.lp7");
		assertTrue(out, out.contains("Verify action sucessfully"));
	}

	@Test
	public void expiredCertificatesAndIssuersThatAreNoCaAreRefused() throws Exception {
		KeyPair root = Pkcs12AppletUtil.generateKeyPair("RSA", 1024), issuer = Pkcs12AppletUtil.generateKeyPair("RSA", 1024),
				user = Pkcs12AppletUtil.generateKeyPair("RSA", 1024);
		// Expired a minute ago and self-signed, it is used as the appellation key.
		Certificate old = CertUtilTest.issue("CN=Old", "CN=Old", user, user, System.currentTimeMillis() - 60000, false);
		Pkcs12AppletUtil.saveToPkcs12File(new File(dir + "old.p12"), "old", "oldpass".toCharArray(), user.getPrivate(), new Certificate[] {old});
		String out = run("-create", "-sourcefile", dir + "doc.txt", "-destfile", dir + "old.lp7",
				"-signature", dir + "old.p12", "oldpass", "-transaction", dir + "tx.p12", "txpass");
		assertTrue(out, out.contains("Certificate not valid at this date."));

		// User is issued by Issuer, which is issued by Root; Issuer has no CA flag, and this path
		// serves as the transaction key.
		Certificate[] path = {CertUtilTest.issue("CN=User", "CN=Issuer", user, issuer), CertUtilTest.issue("CN=Issuer", "CN=Root", issuer, root),
				CertUtilTest.issue("CN=Root", "CN=Root", root, root)};
		Pkcs12AppletUtil.saveToPkcs12File(new File(dir + "noca.p12"), "user", "nocapass".toCharArray(), user.getPrivate(), path);
		out = run("-create", "-sourcefile", dir + "doc.txt", "-destfile", dir + "noca.lp7",
				"-signature", dir + "app.p12", "apppass", "-transaction", dir + "noca.p12", "nocapass");
		assertTrue(out, out.contains("Issuer is not a CA certificate."));
		// Neither failed action may leave an output file.
		assertFalse(new File(dir + "old.lp7").exists() || new File(dir + "noca.lp7").exists());
	}

	@Test
	public void aNestedSignatureOfAppellationTypeIsRefusedAndTheNextFileLoads() throws Exception {
		// ISO-8859-1 maps each byte to one char and back unchanged, so String.replace works on the
		// raw DER bytes.
		String data = new String(Files.readAllBytes(new File(dir + "signed.lp7").toPath()), "ISO-8859-1");
		String original = new String(new DERObjectIdentifier("1.3.6.1.4.1.22542.1.4.2").getEncoded(), "ISO-8859-1");
		String appellation = new String(new DERObjectIdentifier("1.3.6.1.4.1.22542.1.4.1").getEncoded(), "ISO-8859-1");
		// Every DER encoding of the OID held in original is swapped for the one held in
		// appellation, which has the same length, so the lengths around them stay right.
		Files.write(new File(dir + "nested.lp7").toPath(), data.replace(original, appellation).getBytes("ISO-8859-1"));
		String out = run("-open", "-sourcefile", dir + "nested.lp7");
		assertTrue(out, out.contains("Invalid position in the signature tree for this appellation signature."));
		// Shows that a refused file does not stop the next one from loading.
		assertTrue(run("-open", "-sourcefile", dir + "counter2.lp7").contains("Verify action sucessfully"));
	}

	@Test
	public void documentsLoadVerifyAndEncodeInParallel() throws Exception {
		final byte[] data = Files.readAllBytes(new File(dir + "counter2.lp7").toPath());
		// Forty tasks on four threads; each parses the shared bytes, re-encodes them, parses the
		// result and verifies it, so the factory and documents are used from several threads at
		// once.
		ExecutorService threads = Executors.newFixedThreadPool(4);
		List<Future<Object>> results = new ArrayList<Future<Object>>();
		for (int i = 0; i < 40; i++) {
			results.add(threads.submit(() -> {
				LP7DocumentFactory.getInstance(LP7DocumentFactory.getInstance(data).getEncoded()).verify();
				return null;
			}));
		}
		for (Future<Object> result : results) {
			// get rethrows any task failure wrapped in ExecutionException, which fails the test.
			result.get();
		}
		threads.shutdown();
	}

	@Test(expected = com.tordafen.lp7.exceptions.LP7Exception.class)
	public void theAppellationSignatureCannotBeCountersigned() throws Exception {
		LP7Document document = LP7DocumentFactory.getInstance(Files.readAllBytes(new File(dir + "created.lp7").toPath()));
		CertificateManager key = new CertificateManager();
		key.loadFromPkcs12File(dir + "app.p12", "apppass".toCharArray());
		// The same key and certificates serve both roles; countersigning the root signature of
		// created.lp7 must throw LP7Exception.
		document.addCounterSignature(key.getPrivateKey(), key.getAllCertificates(), new String[] {LP7Crypto.DIGEST_SHA256},
				key.getPrivateKey(), key.getAllCertificates(), new String[] {LP7Crypto.DIGEST_SHA256},
				new LP7SignerLocation("FR", "", new String[] {""}), document.getRootSignature(), null, null);
	}
}
