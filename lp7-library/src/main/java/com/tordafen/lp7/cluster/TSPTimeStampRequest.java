/*
 * Wraps a Bouncy Castle time-stamp request; TSPTimeStampResponse.validate reads its request field
 * to check a response against it.
 */
package com.tordafen.lp7.cluster;

import java.io.IOException;

import org.bouncycastle.tsp.TimeStampRequest;

/**
 * An RFC 3161 time-stamp request.
 */
class TSPTimeStampRequest {
	final TimeStampRequest request;

	TSPTimeStampRequest (TimeStampRequest request) {
		this.request = request;
	}

	byte[] getEncoded () throws IOException {
		return request.getEncoded();
	}
}
