/*
 * Drives the smart-card code against a SoftHSM2 token that a shell script builds once per class.
 * Renaming the token files from TOKENS into OUT makes the card count as removed, and renaming them
 * back inserts it. printed captures what a main writes and inserts the card when the program asks
 * for it, code returns the message of an expected exception, and waitFor polls a condition.
 * insertCard runs after each test, so every test starts with the card inserted.
 */
package com.tordafen.pkcs11;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tordafen.pkcs11.certificate.X509CertUtil;
import com.tordafen.pkcs11.provider.SunPkcs11Provider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.jce.X509Principal;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The smart-card jobs on SoftHSM2 as the card (stubs/pkcs11), with the environment that
 * tordafen/pom.xml gives the tests.
 */
public class JNIPkcs11DriverTest {

	static final String MODULE = "slbCk.dll";
	/**
	 * TOKENS holds the token files while the card counts as inserted, and OUT holds them while it
	 * counts as removed.
	 */
	static final File CARD = new File("target/card");
	static final File TOKENS = new File(CARD, "tokens"), OUT = new File(CARD, "out");

	/**
	 * Fails unless the script exits 0; OUT is created here because move lists it after every test,
	 * and listFiles gives null for a missing directory.
	 */
	@BeforeClass
	public static void makeCard() throws Exception {
		Process process = new ProcessBuilder("sh", "-c", "rm -rf target/card && ../stubs/pkcs11/make-card.sh target/card")
				.inheritIO().start();
		assertEquals(0, process.waitFor());
		OUT.mkdirs();
	}

	/**
	 * Asserts each rename, so a file left behind fails the test.
	 */
	static void move(File from, File to) {
		for (File card : from.listFiles()) {
			assertTrue(card.renameTo(new File(to, card.getName())));
		}
	}

	@After
	public void insertCard() {
		move(OUT, TOKENS);
	}

	/**
	 * Stops as soon as the condition holds, or after 150 polls 100 ms apart (about 15 seconds);
	 * the final call fails the test if it still does not hold.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 150 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	/** What a main prints, run in another thread while the card is inserted if it was out. */
	static String printed(final Runnable main) throws Exception {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buffer, true));
		try {
			Thread thread = new Thread(main);
			thread.start();
			// A non-empty OUT means the test removed the card first: wait for the program's
			// prompt, then insert the card.
			if (OUT.list().length > 0) {
				waitFor(() -> buffer.toString().contains("Please insert your smartcard..."));
				move(OUT, TOKENS);
			}
			thread.join(20000);
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	/**
	 * fail throws an AssertionError, which is not an Exception, so the catch does not swallow it;
	 * the return after it is there only because the method must return a value.
	 */
	static String code(Callable<?> call) {
		try {
			call.call();
			fail("no error");
			return null;
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	@Test
	public void mainLogsInSilentlyAndShowsTheCodeOfAWrongPin() throws Exception {
		assertEquals("", printed(() -> JNIPkcs11Driver.main(new String[] {"PIN_PLACEHOLDER"})));
		assertEquals("Error : 160", printed(() -> JNIPkcs11Driver.main(new String[] {"0000"})).trim());
	}

	@Test
	public void testProgramWaitsForTheCardThenReadsAndSigns() throws Exception {
		// Removing the card first makes the program print its prompt, which printed answers by
		// inserting the card; (?s) lets .* span the certificate lines between GetUserCertificate
		// OK and Login OK.
		move(TOKENS, OUT);
		String out = printed(() -> TestJNIPkcs11Driver.main(new String[0]));
		assertTrue(out, out.matches("(?s)Please insert your smartcard...\\s+Initialize OK\\s+OpenSession OK\\s+GetUserCertificate OK\\s+"
				+ ".*Subject: CN=LP7 Card Holder.*Login OK\\s+SignWithRSA OK\\s*"));
	}

	@Test
	public void eventControllerSeesTheCardInsertedAndRemoved() throws Exception {
		final AtomicInteger connects = new AtomicInteger(), disconnects = new AtomicInteger();
		JNIPkcs11EventController controller = new JNIPkcs11EventController(new JNIPkcs11Driver(), MODULE) {
			public void actionTokenConnect() {
				connects.incrementAndGet();
			}

			public void actionTokenDisconnect() {
				disconnects.incrementAndGet();
			}
		};
		controller.start();
		waitFor(() -> connects.get() == 1 && controller.tokenIsConnected());
		move(TOKENS, OUT);
		waitFor(() -> disconnects.get() >= 1 && !controller.tokenIsConnected());
		move(OUT, TOKENS);
		waitFor(() -> connects.get() == 2 && controller.tokenIsConnected());
		// The last removal lets the controller's thread end.
		controller.stop();
		int before = disconnects.get();
		move(TOKENS, OUT);
		waitFor(() -> disconnects.get() > before);
		Thread.sleep(1500);
	}

	@Test
	public void selfSignedCertificateIsSignedOnTheCard() throws Exception {
		JNIPkcs11Driver token = new JNIPkcs11Driver();
		token.Initialize(MODULE);
		token.OpenSession();
		try {
			token.Login(JNIPkcs11Driver.CKU_USER, "PIN_PLACEHOLDER".getBytes());
			// Makes a 2048-bit key pair with exponent 65537 under label made and id 7; a second
			// call with the same label and id must fail with CKR_FUNCTION_FAILED.
			token.GenerateRSAKeyPair("made", 7, 2048, 65537);
			assertEquals(String.valueOf(JNIPkcs11Driver.CKR_FUNCTION_FAILED), code(() -> {
				token.GenerateRSAKeyPair("made", 7, 2048, 65537);
				return null;
			}));
			// new BigInteger(1, modulus) reads the returned bytes as unsigned, so a set high bit
			// does not make the modulus negative in the comparison.
			byte[] modulus = token.GetPublicKey("made", 7);
			Hashtable attributes = new Hashtable();
			attributes.put(X509Principal.CN, "On the card");
			Vector order = new Vector();
			order.add(X509Principal.CN);
			long now = System.currentTimeMillis();
			// The certificate is valid for one day (86400000 ms) and is signed by the card key;
			// verifying it with its own public key shows the two match.
			X509Certificate certificate = X509CertUtil.generateSelfSignedCertificate(attributes, order, now, now + 86400000L, modulus, token, "made", 7);
			certificate.verify(certificate.getPublicKey());
			assertEquals(new BigInteger(1, modulus), ((RSAPublicKey) certificate.getPublicKey()).getModulus());
			for (int i = 0; i < 16; i++) { // random serial numbers, each with its high bit set half of the time
				// A signum of 1 means the serial number is positive.
				assertEquals(1, X509CertUtil.generateSelfSignedCertificate(attributes, order, now, now + 86400000L, modulus, token, "made", 7).getSerialNumber().signum());
			}

			token.StoreUserCertificate("made", 7, certificate.getEncoded(), modulus);
			assertArrayEquals(certificate.getEncoded(), token.GetUserCertificate("made", 7));
		} finally {
			token.CloseSession();
		}
	}

	/** In a JVM of its own: SunPKCS11 keeps threads in the module, which this class initializes again and again. */
	static String sunPkcs11Provider(String pin) throws Exception {
		// Uses the same Java and class path as the test and passes the module path and PIN as
		// arguments; stderr is merged so exceptions appear in the result.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				SunPkcs11Provider.class.getName(), "/usr/lib/softhsm/libsofthsm2.so", pin).redirectErrorStream(true).start();
		// The output is read to the end before waitFor, so the child cannot block on a full pipe.
		String out = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return out;
	}

	@Test
	public void sunPkcs11ProviderLoadsTheCardKeyStore() throws Exception {
		assertEquals("", sunPkcs11Provider("PIN_PLACEHOLDER"));
		assertTrue(sunPkcs11Provider("0000").startsWith("java.io.IOException: load failed"));
	}

	@Test
	public void errorsCarryTheirCodes() throws Exception {
		final JNIPkcs11Driver token = new JNIPkcs11Driver();
		token.Initialize(MODULE);
		token.OpenSession();
		try {
			assertEquals(String.valueOf(JNIPkcs11Driver.CKR_PIN_INCORRECT), code(() -> {
				token.Login(JNIPkcs11Driver.CKU_USER, "0000".getBytes());
				return null;
			}));
			token.Login(JNIPkcs11Driver.CKU_USER, "PIN_PLACEHOLDER".getBytes());
			// Once logged in, signing with a label and id that hold no key gives
			// CKR_KEY_HANDLE_INVALID.
			assertEquals(String.valueOf(JNIPkcs11Driver.CKR_KEY_HANDLE_INVALID), code(() -> token.SignWithRSA("none", 99, new byte[20])));
		} finally {
			token.CloseSession();
		}
		// With the session closed and the card removed, Initialize fails with
		// PKCS11_ERR_ANY_TOKEN.
		move(TOKENS, OUT);
		assertEquals(String.valueOf(JNIPkcs11Driver.PKCS11_ERR_ANY_TOKEN), code(() -> {
			token.Initialize(MODULE);
			return null;
		}));
	}
}
