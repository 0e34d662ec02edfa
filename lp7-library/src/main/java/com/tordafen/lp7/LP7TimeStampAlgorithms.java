/*
 * Gathers the dotted object identifier strings of the digest algorithms allowed for time stamp
 * requests, each read from a Bouncy Castle identifier constant, into one lookup set.
 */
package com.tordafen.lp7;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;

/**
 * <p>
 * This interface defines the allowed OIDs for TSP digest algorithms.
 */
public interface LP7TimeStampAlgorithms
{
    /**
     * Each constant holds the plain dotted string from getId(), the same form as the digest
     * algorithm OID string kept in LP7TimeStampProtocolParams.
     */
    public static final String MD5        = PKCSObjectIdentifiers.md5.getId();
    public static final String SHA1       = OIWObjectIdentifiers.idSHA1.getId();
    public static final String SHA224     = NISTObjectIdentifiers.id_sha224.getId();
    public static final String SHA256     = NISTObjectIdentifiers.id_sha256.getId();
    public static final String SHA384     = NISTObjectIdentifiers.id_sha384.getId();
    public static final String SHA512     = NISTObjectIdentifiers.id_sha512.getId();
    public static final String RIPEMD128  = TeleTrusTObjectIdentifiers.ripemd128.getId();
    public static final String RIPEMD160  = TeleTrusTObjectIdentifiers.ripemd160.getId();
    public static final String RIPEMD256  = TeleTrusTObjectIdentifiers.ripemd256.getId();

    /**
     * Holds all nine constants; contains() matches by string equality, so a lookup must use
     * exactly the dotted form getId() returns.
     */
    public static final Set ALLOWED = new HashSet(Arrays.asList(new String [] {
         MD5, SHA1, SHA224,
         SHA256, SHA384, SHA512,
         RIPEMD128, RIPEMD160, RIPEMD256
    }));
}
