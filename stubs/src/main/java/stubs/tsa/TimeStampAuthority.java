/*
 * Registers the BouncyCastle provider before building the authority, because both the
 * constructor's cert store and certificate generation ask for the "BC" provider by name. One
 * instance serves all three listeners, so they share one signing key, one certificate and one
 * serial counter; the atomic counter keeps serials distinct when threads answer at once. TCP
 * connections are accepted and answered one at a time on a single thread, and a failed one is
 * logged and closed without a reply. HTTP and HTTPS answer every path and method the same way, and
 * send 400 with no body when a request fails. The truststore file is written last, after all
 * listeners have started.
 */
package stubs.tsa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * STAND-IN for a time-stamping authority, which is an outside server that can't be had here. It
 * answers RFC 3161 requests on loopback over the raw TCP framing that lp7's TSPEngine uses (a
 * 4-byte length counting a flag byte, flag 0 for a request, flag 5 for a response), over HTTP and
 * over HTTPS. Each answer is a real token made by BouncyCastle's TSP generator and signed by a TSA
 * key and certificate made at start (RSA, v3, critical extended key usage timeStamping only); the
 * certificate is in the token when the request asks for it. The HTTPS certificate is made at start
 * too, and written as truststore.jks (password "changeit") into the given directory.
 *
 * Usage: TimeStampAuthority tcpPort httpPort httpsPort trustStoreDirectory
 */
public class TimeStampAuthority {

	static final String POLICY = "1.2.3.4.1";

	static final char[] PASSWORD = "changeit".toCharArray();

	private final KeyPair tsaKeys;

	private final X509Certificate tsaCertificate;

	private final CertStore certificates;

	private final AtomicLong serialNumber = new AtomicLong();

	TimeStampAuthority() throws Exception {
		tsaKeys = newKeyPair();
		tsaCertificate = newCertificate("CN=TSA Stand-in, O=Test", tsaKeys, true);
		certificates = CertStore.getInstance("Collection", new CollectionCertStoreParameters(Collections.singleton(tsaCertificate)), "BC");
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("Usage: TimeStampAuthority tcpPort httpPort httpsPort trustStoreDirectory");
			System.exit(1);
		}
		start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]), new File(args[3]));
		System.out.println("TSA stand-in on 127.0.0.1: tcp " + args[0] + ", http://127.0.0.1:" + args[1]
				+ "/tsa, https://127.0.0.1:" + args[2] + "/tsa; " + new File(args[3], "truststore.jks") + " written");
	}

	/** Starts the three listeners on loopback and writes truststore.jks into trustStoreDirectory. */
	public static void start(int tcpPort, int httpPort, int httpsPort, File trustStoreDirectory) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		final TimeStampAuthority tsa = new TimeStampAuthority();
		InetAddress loopback = InetAddress.getLoopbackAddress();

		final ServerSocket tcp = new ServerSocket(tcpPort, 50, loopback);
		new Thread("tsa-tcp") {
			public void run() {
				while (true) {
					try (Socket socket = tcp.accept()) {
						tsa.answerTcp(socket);
					} catch (Exception e) {
						System.err.println("TSA stand-in, tcp: " + e);
					}
				}
			}
		}.start();

		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		http.createContext("/", tsa::answerHttp);
		http.start();

		KeyPair tlsKeys = newKeyPair();
		X509Certificate tlsCertificate = newCertificate("CN=127.0.0.1", tlsKeys, false);
		KeyStore keyStore = KeyStore.getInstance("JKS");
		keyStore.load(null, null);
		keyStore.setKeyEntry("tls", tlsKeys.getPrivate(), PASSWORD, new Certificate[] {tlsCertificate});
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", tsa::answerHttp);
		https.start();

		KeyStore trustStore = KeyStore.getInstance("JKS");
		trustStore.load(null, null);
		trustStore.setCertificateEntry("tsa-stand-in", tlsCertificate);
		try (OutputStream out = new FileOutputStream(new File(trustStoreDirectory, "truststore.jks"))) {
			trustStore.store(out, PASSWORD);
		}
	}

	static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	static X509Certificate newCertificate(String name, KeyPair keys, boolean timeStamping) throws Exception {
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		generator.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
		generator.setIssuerDN(new X500Principal(name));
		generator.setSubjectDN(new X500Principal(name));
		generator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		generator.setNotAfter(new Date(System.currentTimeMillis() + 365 * 86400000L));
		generator.setPublicKey(keys.getPublic());
		generator.setSignatureAlgorithm("SHA256withRSA");
		if (timeStamping) {
			generator.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		}
		return generator.generate(keys.getPrivate(), "BC");
	}

	/** The encoded RFC 3161 response to an encoded request. */
	byte[] answer(byte[] encodedRequest) throws Exception {
		TimeStampRequest request = new TimeStampRequest(encodedRequest);
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(tsaKeys.getPrivate(), tsaCertificate, TSPAlgorithms.SHA1, POLICY);
		tokens.setCertificatesAndCRLs(certificates);
		return new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
				.generate(request, BigInteger.valueOf(serialNumber.incrementAndGet()), new Date(), "BC").getEncoded();
	}

	void answerTcp(Socket socket) throws Exception {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		int length = in.readInt();
		if (in.readByte() != 0) {
			throw new IOException("not a time-stamp request");
		}
		byte[] request = new byte[length - 1];
		in.readFully(request);
		byte[] response = answer(request);
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeInt(response.length + 1);
		out.writeByte(5);
		out.write(response);
		out.flush();
	}

	void answerHttp(HttpExchange exchange) throws IOException {
		try {
			byte[] response = answer(exchange.getRequestBody().readAllBytes());
			exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
			exchange.sendResponseHeaders(200, response.length);
			exchange.getResponseBody().write(response);
		} catch (Exception e) {
			System.err.println("TSA stand-in, http: " + e);
			exchange.sendResponseHeaders(400, -1);
		} finally {
			exchange.close();
		}
	}
}
