/*
 * Tests Pkcs12AppletUtil in four areas: RSA key and self-signed certificate generation, saving and
 * reloading them as a PKCS#12 file, signing with the loaded key, and remembering a chosen file's
 * path in a properties file. It also covers the Swing dialogs that choose that file. Each test
 * points user.home at a fresh temporary folder, and the properties lookups here resolve their
 * paths under it. approveDialog runs the call that opens a modal file chooser on another thread
 * and approves the chooser from the test thread.
 */
package com.tordafen.pkcs12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tordafen.lp7.cluster.LP7Crypto;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.bouncycastle.jce.X509Principal;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Pkcs12AppletUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void homeInFolder() {
		System.setProperty("user.home", folder.getRoot().getPath());
	}

	@Test
	public void savesLoadsAndSignsWithASelfSignedKey() throws Exception {
		Hashtable attributes = new Hashtable();
		attributes.put(X509Principal.CN, "Signer");
		attributes.put(X509Principal.O, "Test");
		Vector order = new Vector();
		// The order vector puts CN before O in the distinguished name.
		order.add(X509Principal.CN);
		order.add(X509Principal.O);
		KeyPair keyPair = Pkcs12AppletUtil.generateKeyPair("RSA", 1024);
		X509Certificate certificate = Pkcs12AppletUtil.generateSelfSignedCertificate(attributes, order,
				System.currentTimeMillis(), System.currentTimeMillis() + 86400000L, keyPair);
		certificate.verify(keyPair.getPublic());

		File file = new File(folder.getRoot(), "me.p12");
		Pkcs12AppletUtil.saveToPkcs12File(file, "me", "secret".toCharArray(), keyPair.getPrivate(), new Certificate[] {certificate});
		Pkcs12AppletUtil.PrivateKeyAndCertificatePair pair = Pkcs12AppletUtil.loadFromPkcs12File(file.getPath(), "secret".toCharArray());
		assertEquals(certificate, pair.getCertificate());

		byte[] data = "data".getBytes();
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(certificate);
		verifier.update(data);
		// A signature made with DIGEST_SHA256 verifies as SHA256withRSA against the certificate,
		// so the reloaded private key matches it.
		assertTrue(verifier.verify(Pkcs12AppletUtil.sign(data, pair.getPrivateKey(), LP7Crypto.DIGEST_SHA256)));
	}

	@Test
	public void remembersTheLocationOfAP12File() throws Exception {
		// The fresh home holds no properties file yet, so the lookup gives null.
		assertNull(Pkcs12AppletUtil.getP12Location("/.lp7/p12.properties"));
		File p12 = folder.newFile("mine.p12");
		Pkcs12AppletUtil.savePkcs12Path("/.lp7/p12.properties", p12.getPath());
		assertEquals(p12.getAbsolutePath(), Pkcs12AppletUtil.getP12Location("/.lp7/p12.properties"));

		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "partial.properties"));
		// Backslashes are doubled because the properties format treats a backslash as an escape;
		// this file has only a directory key, and the lookup still gives null.
		out.write(("directory=" + folder.getRoot().getPath().replace("\\", "\\\\") + "\n").getBytes());
		out.close();
		assertNull(Pkcs12AppletUtil.getP12Location("/partial.properties"));
	}

	@Test
	public void remembersARelativeP12Name() throws Exception {
		File p12 = new File("relative-test.p12");
		p12.createNewFile();
		try {
			// A bare file name saved here comes back as its absolute path against the working
			// directory, where the file is created and deleted afterwards.
			Pkcs12AppletUtil.savePkcs12Path("/p12.properties", p12.getName());
			assertEquals(p12.getAbsolutePath(), Pkcs12AppletUtil.getP12Location("/p12.properties"));
		} finally {
			p12.delete();
		}
	}

	/** Approves the file dialog that the call opens, with the given file selected, and returns the call's result. */
	static <T> T approveDialog(final Callable<T> call, final File selected) throws Exception {
		// An array so the task can record its thread for the polling loop to inspect.
		final Thread[] caller = new Thread[1];
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<T> result = executor.submit(() -> {
			caller[0] = Thread.currentThread();
			return call.call();
		});
		JFileChooser chooser = null;
		// Polls up to 100 times, 100 ms apart (about 10 seconds), then takes the first content
		// component of a showing dialog as the chooser.
		for (int tries = 0; chooser == null && tries < 100; tries++) {
			Thread.sleep(100);
			// Only once the dialog's modal loop waits: a dialog hidden before that never returns.
			if (caller[0] == null || caller[0].getState() != Thread.State.WAITING
					|| !Arrays.toString(caller[0].getStackTrace()).contains("java.awt.WaitDispatchSupport.enter")) {
				continue;
			}
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window instanceof JDialog) {
					chooser = (JFileChooser) ((JDialog) window).getContentPane().getComponent(0);
				}
			}
		}
		final JFileChooser found = chooser;
		// The chooser is changed on the event dispatch thread; with a null selection the dialog's
		// own proposal is approved.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				if (selected != null) {
					found.setSelectedFile(selected);
				}
				found.approveSelection();
			}
		});
		try {
			// Waits up to 10 seconds for the call to return after approval; shutdownNow ends the
			// executor thread either way.
			return result.get(10, TimeUnit.SECONDS);
		} finally {
			executor.shutdownNow();
		}
	}

	@Test
	public void fileDialogsChooseAP12File() throws Exception {
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		File proposed = approveDialog(new Callable<File>() {
			public File call() {
				return Pkcs12AppletUtil.getPkcs12FilePath("new.p12");
			}
		}, null);
		// Approving the unchanged proposal yields new.p12 in the temporary home.
		assertEquals(new File(folder.getRoot(), "new.p12").getAbsoluteFile(), proposed.getAbsoluteFile());

		final File chosen = folder.newFile("chosen.p12");
		final JTextField field = new JTextField();
		approveDialog(new Callable<Object>() {
			public Object call() {
				// The action is called with a null event; approving the chosen file must put its
				// absolute path into the field.
				new Pkcs12AppletUtil.ChangeP12LocationAction(field).actionPerformed(null);
				return null;
			}
		}, chosen);
		assertEquals(chosen.getAbsolutePath(), field.getText());
	}
}
