/*
 * Runs the -timestamp option of lp7 over TCP, HTTP and HTTPS against a TimeStampAuthority on
 * loopback, and against a raw socket that answers in a format the client does not support.
 * LP7CommandTest's class rule applies only when that class itself runs, so startTsa creates its
 * folder and calls makeFiles by hand, and removeFiles deletes the folder afterwards. The three
 * ports are picked before the authority starts.
 */
package com.tordafen.lp7.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.tsa.TimeStampAuthority;

/** -timestamp on each transport, against the TSA stand-in on loopback. */
public class LP7TimeStampTest {

	static int tcpPort, httpPort, httpsPort;

	static int freePort() throws Exception {
		// Binding port 0 lets the system pick an unused port; the socket is closed on return so
		// that the number can be bound again.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@BeforeClass
	public static void startTsa() throws Exception {
		LP7CommandTest.folder.create();
		LP7CommandTest.makeFiles();
		tcpPort = freePort();
		httpPort = freePort();
		httpsPort = freePort();
		// lp7 reads truststore.jks from the working directory.
		TimeStampAuthority.start(tcpPort, httpPort, httpsPort, new File("."));
	}

	@AfterClass
	public static void removeFiles() {
		// Removes the truststore.jks that lp7 reads from the working directory.
		new File("truststore.jks").delete();
		LP7CommandTest.folder.delete();
	}

	static void timestamped(String action, String destination, String... timestamp) {
		// Targets signature 1 of signed.lp7, and both timestamp values are passed to lp7 as given.
		String out = LP7CommandTest.lp7(action, "-targetsign", "1", "-sourcefile", LP7CommandTest.dir + "signed.lp7",
				"-destfile", LP7CommandTest.dir + destination, "-timestamp", timestamp[0], timestamp[1]);
		assertTrue(out, out.contains("Save action sucessfully"));
		String tree = LP7CommandTest.run("-open", "-sourcefile", LP7CommandTest.dir + destination);
		// (?s) lets .* span lines; either label must be followed by whitespace and a Time line.
		assertTrue(tree, tree.matches("(?s).*(Timestamped|Timestamp) by O=Test CN=TSA Stand-in\\s+Time : .*"));
	}

	@Test
	public void overTcp() throws Exception {
		String out = LP7CommandTest.lp7("-create", "-sourcefile", LP7CommandTest.dir + "doc.txt", "-destfile", LP7CommandTest.dir + "tcp.lp7",
				"-timestamp", "127.0.0.1", "" + tcpPort);
		assertTrue(out, out.contains("Save action sucessfully"));
		assertTrue(LP7CommandTest.run("-open", "-sourcefile", LP7CommandTest.dir + "tcp.lp7").contains("Timestamped by O=Test CN=TSA Stand-in"));

		// Nothing listens on a freshly freed port, so the connection fails and no file may be
		// written.
		out = LP7CommandTest.lp7("-create", "-sourcefile", LP7CommandTest.dir + "doc.txt", "-destfile", LP7CommandTest.dir + "none.lp7",
				"-timestamp", "127.0.0.1", "" + freePort());
		assertTrue(out, out.contains("java.net.ConnectException"));
		assertFalse(new File(LP7CommandTest.dir + "none.lp7").exists());
	}

	@Test
	public void aRefusedTcpResponseClosesTheConnection() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			// The client runs on its own thread, because accept below blocks until it connects.
			Thread client = new Thread(() -> LP7CommandTest.lp7("-create", "-sourcefile", LP7CommandTest.dir + "doc.txt",
					"-destfile", LP7CommandTest.dir + "refused.lp7", "-timestamp", "127.0.0.1", "" + server.getLocalPort()));
			client.start();
			try (Socket socket = server.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				// Reads the request as a four-byte length followed by that many bytes.
				in.readFully(new byte[in.readInt()]);
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				// Replies with a length of 1 and then one byte.
				out.writeInt(1);
				out.writeByte(0); // a response format the client does not support
				socket.setSoTimeout(5000);
				// End of stream within five seconds shows the client closed its side after
				// refusing the response; a timeout throws and fails the test.
				assertEquals(-1, in.read());
			}
			// Waits for the client so that its command finishes before the server socket closes.
			client.join();
		}
	}

	@Test
	public void overHttp() {
		// HTTP is tried with -sign and HTTPS with -countersign below, both on signed.lp7.
		timestamped("-sign", "http.lp7", "http://127.0.0.1:" + httpPort + "/tsa", "80");
	}

	@Test
	public void overHttps() {
		timestamped("-countersign", "https.lp7", "https://127.0.0.1:" + httpsPort + "/tsa", "443");
	}
}
