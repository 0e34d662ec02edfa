/*
 * Obtains a time-stamp token for a given hash. It builds a request that asks for the TSA
 * certificate and sends the encoded bytes over raw TCP, HTTP or HTTPS, as chosen by the params'
 * mode. It then parses the reply, validates it against the request and returns its token. Each
 * transport helper takes the encoded request and returns the raw encoded response as a stream, and
 * all of them set a socket read timeout from the same constant.
 */
package com.tordafen.lp7.cluster;

import com.tordafen.lp7.LP7TimeStampProtocolParams;
import com.tordafen.lp7.exceptions.LP7Exception;
import com.tordafen.lp7.exceptions.TSPException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.security.NoSuchProviderException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;

class TSPEngine {
	/**
	 * The value is in milliseconds and is applied as a socket read timeout, not as a connect
	 * timeout.
	 */
	private static final int TSP_CONNECTION_TIMEOUT = 4000;

	/**
	 * Reads exactly count bytes in chunks of at most 4096, looping because read may return fewer
	 * bytes than asked. For example, a count of 5000 takes at least two reads, 4096 then 904. End
	 * of stream before count bytes arrive throws EOFException, and a count of 0 or less returns an
	 * empty array.
	 */
	private static byte[] readBytes (DataInputStream in, int count) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte [4096];
		int remaining = count;
		while (remaining > 0) {
			int read = in.read (buffer, 0, Math.min (buffer.length, remaining));
			if (read < 0)
				throw new EOFException();
			out.write (buffer, 0, read);
			remaining -= read;
		}
		return out.toByteArray();
	}

	private static InputStream getTimeStampResponseOverTCP (LP7TimeStampProtocolParams tspParams, byte[] encodedRequest) throws IOException, ConnectException, TSPException {
		Socket socket = new Socket (tspParams.getTsaHost(), tspParams.getTcpPort());
		try {
			socket.setSoTimeout (TSP_CONNECTION_TIMEOUT);

			DataInputStream dataInputStream = new DataInputStream (socket.getInputStream());
			DataOutputStream dataOutputStream = new DataOutputStream (socket.getOutputStream());

			// The request is framed as a 4-byte big-endian length that covers the flag byte plus
			// the request, then a 0 flag byte, then the request. A 60-byte request is sent with
			// length 61.
			dataOutputStream.writeInt (encodedRequest.length + 1);
			dataOutputStream.writeByte (0);
			dataOutputStream.write (encodedRequest);
			dataOutputStream.flush();

			// Receive response
			int length = dataInputStream.readInt();
			// The reply uses the same framing, so the body is length - 1 bytes. Only flag 0x05 is
			// accepted, and any other flag throws.
			byte flag = dataInputStream.readByte();

			switch (flag) {
			case 0x05:
				// A length below 1 could not even cover the flag byte and would give a negative
				// body size.
				if (length < 1)
					throw new TSPException ("Invalid response length.");
				// The body is copied into memory, so the returned stream stays readable after the
				// socket closes.
				return new ByteArrayInputStream (readBytes (dataInputStream, length - 1));
			default:
				throw new TSPException ("Not supported response format.");
			}
		} finally {
			// The response is read in full above, so the connection is no longer needed.
			socket.close();
		}
	}

	private static InputStream getTimeStampResponseOverHTTP (LP7TimeStampProtocolParams tspParams, byte[] encodedRequest) throws IOException, ConnectException {
		// Here getTsaHost is used as the full POST URL, while the TCP path passes it to Socket as
		// a host name.
		PostMethod postMethod = new PostMethod (tspParams.getTsaHost());
		postMethod.setRequestEntity (new ByteArrayRequestEntity (encodedRequest, "application/timestamp-query"));

		// Connect to the TSP server.
		HttpClient httpClient = new HttpClient();
		httpClient.getHttpConnectionManager().getParams().setSoTimeout (TSP_CONNECTION_TIMEOUT);
		if (tspParams.getProxyHost() != null)
			httpClient.getHostConfiguration().setProxy (tspParams.getProxyHost(), tspParams.getProxyPort());
		httpClient.executeMethod (postMethod);

		// Receive the encoded response
		return postMethod.getResponseBodyAsStream();
	}

	private static InputStream getTimeStampResponseOverHTTPS (LP7TimeStampProtocolParams tspParams, byte[] encodedRequest) throws IOException, ConnectException {
		// These are JVM-wide system properties, so the values set here stay for the whole process.
		// Only parameters that are non-null overwrite existing values, and the rest of the method
		// matches the HTTP path.
		if (tspParams.getTrustStoreFile() != null)
			System.setProperty ("javax.net.ssl.trustStore", tspParams.getTrustStoreFile());
		if (tspParams.getTrustStorePassword() != null)
			System.setProperty ("javax.net.ssl.trustStorePassword", tspParams.getTrustStorePassword());
		if (tspParams.getKeyStoreType() != null)
			System.setProperty ("javax.net.ssl.keyStoreType", tspParams.getKeyStoreType());
		if (tspParams.getKeyStoreFile() != null)
			System.setProperty ("javax.net.ssl.keyStore", tspParams.getKeyStoreFile());
		if (tspParams.getKeyStorePassword() != null)
			System.setProperty ("javax.net.ssl.keyStorePassword", tspParams.getKeyStorePassword());

		PostMethod postMethod = new PostMethod (tspParams.getTsaHost());
		postMethod.setRequestEntity (new ByteArrayRequestEntity (encodedRequest, "application/timestamp-query"));

		// Connect to the TSP server.
		HttpClient httpClient = new HttpClient();
		httpClient.getHttpConnectionManager().getParams().setSoTimeout (TSP_CONNECTION_TIMEOUT);
		if (tspParams.getProxyHost() != null)
			httpClient.getHostConfiguration().setProxy (tspParams.getProxyHost(), tspParams.getProxyPort());
		httpClient.executeMethod (postMethod);

		// Receive the encoded response
		return postMethod.getResponseBodyAsStream();
	}

	public static TSPTimeStampToken requestTimeStampToken (LP7TimeStampProtocolParams tspParams, byte[] hash) throws IOException, NoSuchProviderException, ConnectException, TSPException, LP7Exception {
		// Create encoded request
		TSPTimeStampRequestGenerator reqGen = new TSPTimeStampRequestGenerator();

		// Asking for the certificate makes the TSA embed it, and TSPTimeStampToken rejects tokens
		// that carry no certificates.
		reqGen.setCertReq (true);
		// The hash is sent as given and is not digested here. The OID from the params is sent
		// alongside it to name its algorithm.
		TSPTimeStampRequest request = reqGen.generate (tspParams.getDigestAlgorithmOID(), hash);
		byte[] encodedRequest = request.getEncoded();

		// Connect to TSA
		InputStream encodedResponseInputStream = null;
		// Any other mode throws before contacting the TSA.
		switch (tspParams.getMode()) {
		case LP7TimeStampProtocolParams.TCP_MODE:
			encodedResponseInputStream = getTimeStampResponseOverTCP (tspParams, encodedRequest);
			break;
		case LP7TimeStampProtocolParams.HTTP_MODE:
			encodedResponseInputStream = getTimeStampResponseOverHTTP (tspParams, encodedRequest);
			break;
		case LP7TimeStampProtocolParams.HTTPS_MODE:
			encodedResponseInputStream = getTimeStampResponseOverHTTPS (tspParams, encodedRequest);
			break;
		default:
			throw new TSPException ("Not supported TSP mode.");
		}

		// Validate response against request
		TSPTimeStampResponse resp = new TSPTimeStampResponse (encodedResponseInputStream);
		// Validation runs before the token is returned, so a response that fails it throws and
		// never reaches the caller.
		resp.validate (request);

		// Return the time stamp token
		return resp.getTimeStampToken(); 
	}
}
