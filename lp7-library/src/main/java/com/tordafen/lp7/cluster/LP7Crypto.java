/*
 * Translates between the dotted OID strings of digest and encryption algorithms and their text
 * names, in both directions. Every lookup except the last compares its argument against a fixed
 * set with equals and returns the argument unchanged when nothing matches, so an unknown or null
 * value passes straight through. getDigestWithSignatureAlgorithmName instead joins a digest and a
 * signature algorithm into one combined name and fails on an unknown digest.
 */
package com.tordafen.lp7.cluster;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

public class LP7Crypto {

	/**
	 * List of supported digest algorithms
	 */
	public final static String DIGEST_MD5 = PKCSObjectIdentifiers.md5.getId();
	public final static String DIGEST_SHA1 = OIWObjectIdentifiers.idSHA1
			.getId();
	public final static String DIGEST_SHA224 = NISTObjectIdentifiers.id_sha224
			.getId();
	public final static String DIGEST_SHA256 = NISTObjectIdentifiers.id_sha256
			.getId();
	public final static String DIGEST_SHA384 = NISTObjectIdentifiers.id_sha384
			.getId();
	public final static String DIGEST_SHA512 = NISTObjectIdentifiers.id_sha512
			.getId();
	public final static String DIGEST_RIPE128 = TeleTrusTObjectIdentifiers.ripemd128
			.getId();
	public final static String DIGEST_RIPE160 = TeleTrusTObjectIdentifiers.ripemd160
			.getId();
	public final static String DIGEST_RIPE256 = TeleTrusTObjectIdentifiers.ripemd256
			.getId();

	/**
	 * List of supported encryption algorithms
	 */
	public final static String ENCRYPTION_RSA = PKCSObjectIdentifiers.rsaEncryption
			.getId();
	/**
	 * This holds the DSA-with-SHA1 OID, not the bare DSA key OID, which getEncryptionAlgorithmName
	 * handles separately.
	 */
	public final static String ENCRYPTION_DSA = X9ObjectIdentifiers.id_dsa_with_sha1
			.getId();

	/**
	 * Names returned here keep the dash for the SHA family, for example the SHA-256 OID gives
	 * "SHA-256".
	 */
	public static String getDigestAlgorithmName(String digestAlgorithmOID) {

		if (DIGEST_MD5.equals(digestAlgorithmOID)) {

			return "MD5";

		}

		if (DIGEST_SHA1.equals(digestAlgorithmOID)) {

			return "SHA-1";

		}

		if (DIGEST_SHA224.equals(digestAlgorithmOID)) {

			return "SHA-224";

		}

		if (DIGEST_SHA256.equals(digestAlgorithmOID)) {

			return "SHA-256";

		}

		if (DIGEST_SHA384.equals(digestAlgorithmOID)) {

			return "SHA-384";

		}

		if (DIGEST_SHA512.equals(digestAlgorithmOID)) {

			return "SHA-512";

		}

		if (DIGEST_RIPE128.equals(digestAlgorithmOID)) {

			return "RIPEMD128";

		}

		if (DIGEST_RIPE160.equals(digestAlgorithmOID)) {

			return "RIPEMD160";

		}

		if (DIGEST_RIPE256.equals(digestAlgorithmOID)) {

			return "RIPEMD256";

		}

		return digestAlgorithmOID;

	}

	/**
	 * Both the DSA-with-SHA1 OID and the bare DSA OID map to "DSA", but getEncryptionAlgorithmOID
	 * maps "DSA" back only to ENCRYPTION_DSA, so a bare DSA OID does not survive a round trip.
	 */
	public static String getEncryptionAlgorithmName(String encryptionAlgOID) {

		if (ENCRYPTION_DSA.equals(encryptionAlgOID)) {

			return "DSA";

		}

		if (X9ObjectIdentifiers.id_dsa.getId().equals(encryptionAlgOID)) {

			return "DSA";

		}

		if (ENCRYPTION_RSA.equals(encryptionAlgOID)) {

			return "RSA";

		}

		return encryptionAlgOID;

	}

	/**
	 * Matching is exact and case sensitive, so "sha-256" or "SHA256" is not recognised and is
	 * returned as given.
	 */
	public static String getDigestAlgorithmOID(String digestAlgName) {

		if ("MD5".equals(digestAlgName)) {

			return DIGEST_MD5;

		}

		if ("SHA-1".equals(digestAlgName)) {

			return DIGEST_SHA1;

		}

		if ("SHA-224".equals(digestAlgName)) {

			return DIGEST_SHA224;

		}

		if ("SHA-256".equals(digestAlgName)) {

			return DIGEST_SHA256;

		}

		if ("SHA-384".equals(digestAlgName)) {

			return DIGEST_SHA384;

		}

		if ("SHA-512".equals(digestAlgName)) {

			return DIGEST_SHA512;

		}

		if ("RIPEMD128".equals(digestAlgName)) {

			return DIGEST_RIPE128;

		}

		if ("RIPEMD160".equals(digestAlgName)) {

			return DIGEST_RIPE160;

		}

		if ("RIPEMD256".equals(digestAlgName)) {

			return DIGEST_RIPE256;

		}

		return digestAlgName;

	}

	public static String getEncryptionAlgorithmOID(String encryptionAlgName) {

		if ("RSA".equals(encryptionAlgName)) {

			return ENCRYPTION_RSA;

		}

		if ("DSA".equals(encryptionAlgName)) {

			return ENCRYPTION_DSA;

		}

		return encryptionAlgName;

	}

	/**
	 * Unlike getDigestAlgorithmName, this drops the dash from SHA names and throws
	 * NoSuchAlgorithmException for any OID outside the nine listed, including null. The signature
	 * name is appended as given, without a check.
	 */
	public static String getDigestWithSignatureAlgorithmName(
			String digestAlgorithmOID, String signatureAlgorithmName)
			throws NoSuchAlgorithmException {

		String digestAlgorithmName = null;

		if (DIGEST_MD5.equals(digestAlgorithmOID)) {

			digestAlgorithmName = "MD5";

		} else if (DIGEST_SHA1.equals(digestAlgorithmOID)) {

			digestAlgorithmName = "SHA1";

		} else if (DIGEST_SHA224.equals(digestAlgorithmOID)) {

			digestAlgorithmName = "SHA224";

		} else if (DIGEST_SHA256.equals(digestAlgorithmOID)) {

			digestAlgorithmName = "SHA256";

		} else if (DIGEST_SHA384.equals(digestAlgorithmOID)) {

			digestAlgorithmName = "SHA384";

		} else if (DIGEST_SHA512.equals(digestAlgorithmOID)) {

			digestAlgorithmName = "SHA512";

		} else if (DIGEST_RIPE128.equals(digestAlgorithmOID)) {

			digestAlgorithmName = "RIPEMD128";

		} else if (DIGEST_RIPE160.equals(digestAlgorithmOID)) {

			digestAlgorithmName = "RIPEMD160";

		} else if (DIGEST_RIPE256.equals(digestAlgorithmOID)) {

			digestAlgorithmName = "RIPEMD256";

		} else {

			throw new NoSuchAlgorithmException("Invalid digest algorithm.");

		}

		// For example, DIGEST_SHA256 with "RSA" gives "SHA256" plus "with" plus "RSA", that is
		// "SHA256withRSA".
		return new StringBuffer()
				.append(digestAlgorithmName).append("with")
				.append(signatureAlgorithmName).toString();

	}

}
