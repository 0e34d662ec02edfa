/*
 * Parses a time-stamp response from a stream and checks it against its request. validate refuses,
 * in order, a status other than granted, an imprint or nonce mismatch found by the library, and a
 * missing TSA certificate when the request asked for one. getTimeStampToken rebuilds the token as
 * a TSPTimeStampToken, whose constructor runs its own checks on the signed data.
 */
package com.tordafen.lp7.cluster;

import com.tordafen.lp7.exceptions.LP7Exception;
import com.tordafen.lp7.exceptions.TSPException;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchProviderException;

import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.tsp.TimeStampResponse;

/**
 * An RFC 3161 time-stamp response, checked against the request it answers.
 */
class TSPTimeStampResponse {
	private final TimeStampResponse response;

	TSPTimeStampResponse (InputStream in) throws IOException, TSPException {
		try {
			response = new TimeStampResponse (in);
		} catch (org.bouncycastle.tsp.TSPException exception) {
			throw new TSPException ("Invalid time-stamp response.", exception);
		}
	}

	/**
	 * Refuses a response that is not granted, or whose token does not answer the request: another
	 * imprint or nonce, or no certificate when one was asked for.
	 */
	void validate (TSPTimeStampRequest request) throws TSPException {
		int status = response.getStatus();
		// A status of granted with modifications also passes; any other status, such as rejection,
		// throws.
		if (status != PKIStatus.GRANTED && status != PKIStatus.GRANTED_WITH_MODS)
			throw new TSPException ("Time-stamp request not granted (status " + status + "): " + response.getStatusString());
		try {
			response.validate (request.request);
		} catch (org.bouncycastle.tsp.TSPException exception) {
			throw new TSPException ("Time-stamp response does not answer the request: " + exception.getMessage(), exception);
		}
		boolean certificateSent;
		try {
			// getMatches(null) selects every certificate in the store, so an empty result means no
			// certificate was sent.
			certificateSent = !response.getTimeStampToken().toCMSSignedData().getCertificates ("Collection", "BC").getMatches (null).isEmpty();
		} catch (Exception exception) {
			throw new TSPException ("Can't read the time-stamp token certificates.", exception);
		}
		// Without certReq, an absent certificate is allowed.
		if (request.request.getCertReq() && !certificateSent)
			throw new TSPException ("No TSA certificate in the time-stamp token.");
	}

	TSPTimeStampToken getTimeStampToken () throws NoSuchProviderException, TSPException, LP7Exception {
		return new TSPTimeStampToken (response.getTimeStampToken().toCMSSignedData().getContentInfo());
	}
}
