/*
 * Reads the generation time, policy OID and message imprint out of a TSTInfo for the token
 * classes.
 */
package com.tordafen.lp7.cluster;

import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.tsp.TSTInfo;

/**
 * The TSTInfo of a time-stamp token: its time, policy and message imprint.
 */
class TSPTimeStampTokenInfo {
	private final TSTInfo tstInfo;

	TSPTimeStampTokenInfo (TSTInfo tstInfo) {
		this.tstInfo = tstInfo;
	}

	Date getGenTime () {
		try {
			// A malformed time surfaces as an unchecked IllegalArgumentException, so callers
			// declare no ParseException.
			return tstInfo.getGenTime().getDate();
		} catch (ParseException exception) {
			throw new IllegalArgumentException ("Invalid time-stamp time.");
		}
	}

	String getPolicy () {
		// Returns the dotted OID, such as "1.2.3" in the tests.
		return tstInfo.getPolicy().getId();
	}

	TSTInfo getTSTInfo () {
		return tstInfo;
	}

	String getMessageImprintAlgOID () {
		return tstInfo.getMessageImprint().getHashAlgorithm().getObjectId().getId();
	}

	byte[] getMessageImprintDigest () {
		return tstInfo.getMessageImprint().getHashedMessage();
	}
}
