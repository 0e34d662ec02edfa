/*
 * Defines the attribute, content and signature type OIDs of the format as constants under one
 * private arc. Each identifier is built by appending a suffix to the string form of its parent, so
 * the tree below the base arc is set by the order and values of these concatenations. The trailing
 * comments give the dotted value each one resolves to. All members are implicitly public, static
 * and final, but the interface itself is visible only inside this package.
 */
package com.tordafen.lp7.cluster;

import org.bouncycastle.asn1.DERObjectIdentifier;

interface LP7ObjectIdentifiers {

	final public static String tordafen = "1.3.6.1.4.1.22542";

	/**
	 * Concatenating a DERObjectIdentifier with a string relies on its toString giving the dotted
	 * form, which is why the children come out as plain dotted paths.
	 */
	final static public DERObjectIdentifier tordafen_lp7 = new DERObjectIdentifier(
			tordafen + ".1");

	/**
	 * Parent of the aa identifiers below, which include the signing transaction certificate,
	 * message digest, content file information, signature index, version, special mention and
	 * signature type.
	 */
	final public static DERObjectIdentifier id_lp7_aa = new DERObjectIdentifier(
			tordafen_lp7 + ".1");

	// 1.3.6.1.4.1.22542.1.1.1
	final public static DERObjectIdentifier id_lp7_aa_signingTranCertificate = new DERObjectIdentifier(
			id_lp7_aa + ".1");

	// 1.3.6.1.4.1.22542.1.1.2
	final public static DERObjectIdentifier id_lp7_aa_messageDigestContent = new DERObjectIdentifier(
			id_lp7_aa + ".2");

	// 1.3.6.1.4.1.22542.1.1.4
	final public static DERObjectIdentifier id_lp7_aa_contentFileInformation = new DERObjectIdentifier(
			id_lp7_aa + ".4");

	// 1.3.6.1.4.1.22542.1.1.5
	final public static DERObjectIdentifier id_lp7_aa_signatureIndex = new DERObjectIdentifier(
			id_lp7_aa + ".5");

	// 1.3.6.1.4.1.22542.1.1.6
	final public static DERObjectIdentifier id_lp7_aa_signatureVersion = new DERObjectIdentifier(
			id_lp7_aa + ".6");

	// 1.3.6.1.4.1.22542.1.1.7
	final public static DERObjectIdentifier id_lp7_aa_specialMention = new DERObjectIdentifier(
			id_lp7_aa + ".7");

	// 1.3.6.1.4.1.22542.1.1.8
	final public static DERObjectIdentifier id_lp7_aa_signatureType = new DERObjectIdentifier(
			id_lp7_aa + ".8");

	/**
	 * Second sub-arc, ending in .2, holding the signature transaction token identifier.
	 */
	final public static DERObjectIdentifier id_lp7_ua = new DERObjectIdentifier(
			tordafen_lp7 + ".2");

	// 1.3.6.1.4.1.22542.1.2.1
	final public static DERObjectIdentifier id_lp7_ua_signatureTransactionToken = new DERObjectIdentifier(
			id_lp7_ua + ".1");

	/**
	 * Third sub-arc, ending in .3, holding the transaction token info identifier.
	 */
	final public static DERObjectIdentifier id_lp7_ct = new DERObjectIdentifier(
			tordafen_lp7 + ".3");

	// 1.3.6.1.4.1.22542.1.3.1
	final public static DERObjectIdentifier id_lp7_ct_transactionTokenInfo = new DERObjectIdentifier(
			id_lp7_ct + ".1");

	/**
	 * Fourth sub-arc, ending in .4, whose three children tell appellation, original and counter
	 * signatures apart.
	 */
	final public static DERObjectIdentifier id_lp7_st = new DERObjectIdentifier(
			tordafen_lp7 + ".4");

	// 1.3.6.1.4.1.22542.1.4.1
	final public static DERObjectIdentifier id_lp7_st_appellationSignature = new DERObjectIdentifier(
			id_lp7_st + ".1");

	// 1.3.6.1.4.1.22542.1.4.2
	final public static DERObjectIdentifier id_lp7_st_originalSignature = new DERObjectIdentifier(
			id_lp7_st + ".2");

	// 1.3.6.1.4.1.22542.1.4.3
	final public static DERObjectIdentifier id_lp7_st_counterSignature = new DERObjectIdentifier(
			id_lp7_st + ".3");

}
