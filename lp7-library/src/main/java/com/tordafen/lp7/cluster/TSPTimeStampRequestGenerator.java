/*
 * Builds time-stamp requests for a given digest algorithm OID and hash, giving each request a
 * fresh random nonce.
 */
package com.tordafen.lp7.cluster;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.tsp.TimeStampRequestGenerator;

/**
 * Builds RFC 3161 time-stamp requests, each with a random nonce.
 */
class TSPTimeStampRequestGenerator {
	private final TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
	private final SecureRandom random = new SecureRandom();

	void setCertReq (boolean certReq) {
		generator.setCertReq (certReq);
	}

	TSPTimeStampRequest generate (String digestAlgorithmOID, byte[] hash) {
		// The nonce is a non-negative random number below 2^64, so repeated requests for the same
		// hash still differ.
		return new TSPTimeStampRequest (generator.generate (digestAlgorithmOID, hash, new BigInteger (64, random)));
	}
}
