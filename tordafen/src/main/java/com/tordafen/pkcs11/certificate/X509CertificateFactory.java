/*
 * Assembles an X.509 v3 certificate from parts set one by one, then signs it through a PKCS#11
 * driver, so that only a DigestInfo is passed to the token. The setters feed one TBS generator and
 * one extensions generator. generateX509Certificate encodes the TBS structure, hashes it with the
 * digest given to setSignatureAlgorithm, has the token sign the DigestInfo, and wraps TBS,
 * algorithm and signature into the final certificate. setSignatureAlgorithm must be called before
 * generating, since the digest and the outer algorithm come only from it. The generators are never
 * reset, so a second generation reuses every value and extension set so far.
 */
package com.tordafen.pkcs11.certificate;

import com.tordafen.lp7.cluster.LP7Crypto;
import com.tordafen.pkcs11.JNIPkcs11Driver;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import org.bouncycastle.jce.X509Principal;

/**
 * Builds an X.509 v3 certificate whose signature is made on a PKCS#11 token, with the private key
 * never leaving it.
 */
public class X509CertificateFactory {

	/**
	 * Collects issuer, subject, validity, key, serial and signature algorithm across the setter
	 * calls and is never cleared.
	 */
	private final V3TBSCertificateGenerator tbsGenerator = new V3TBSCertificateGenerator();

	/**
	 * Holds extensions until generation; they go into the TBS only if at least one was added.
	 */
	private final X509ExtensionsGenerator extensionsGenerator = new X509ExtensionsGenerator();

	/**
	 * Kept so the outer certificate carries the same identifier as the TBS signature field, which
	 * X.509 requires the two to match.
	 */
	private AlgorithmIdentifier signatureAlgorithm;

	/**
	 * Names both the hash computed over the TBS bytes and the algorithm inside the DigestInfo, so
	 * it has to be the digest that the signature algorithm OID names.
	 */
	private DERObjectIdentifier digestAlgorithm;

	public void setIssuerDN(X509Principal issuer) {
		tbsGenerator.setIssuer(issuer);
	}

	public void setSubjectDN(X509Principal subject) {
		tbsGenerator.setSubject(subject);
	}

	public void setNotBefore(Date date) {
		tbsGenerator.setStartDate(new Time(date));
	}

	public void setNotAfter(Date date) {
		tbsGenerator.setEndDate(new Time(date));
	}

	public void setPublicKey(DERObjectIdentifier algorithm, RSAPublicKeyStructure publicKey) {
		// The key's algorithm identifier gets explicit NULL parameters, as RSA identifiers carry
		// in X.509.
		tbsGenerator.setSubjectPublicKeyInfo(new SubjectPublicKeyInfo(new AlgorithmIdentifier(algorithm, new DERNull()), publicKey));
	}

	/**
	 * @param signatureAlgorithm	OID of the certificate signature algorithm (digest with RSA)
	 * @param digestAlgorithm		OID of the digest that algorithm names, hashed here before the token signs
	 */
	public void setSignatureAlgorithm(DERObjectIdentifier signatureAlgorithm, DERObjectIdentifier digestAlgorithm) {
		this.signatureAlgorithm = new AlgorithmIdentifier(signatureAlgorithm, new DERNull());
		this.digestAlgorithm = digestAlgorithm;
		tbsGenerator.setSignature(this.signatureAlgorithm);
	}

	public void setSerialNumber(BigInteger serialNumber) {
		tbsGenerator.setSerialNumber(new DERInteger(serialNumber));
	}

	public void addExtension(DERObjectIdentifier oid, boolean critical, DEREncodable value) {
		extensionsGenerator.addExtension(oid, critical, value);
	}

	/**
	 * Hashes the TBS certificate, has the token sign its DigestInfo with the key pair selected by
	 * tokenAlias and tokenKeyIdentifier, and returns the signed certificate.
	 */
	public X509Certificate generateX509Certificate(JNIPkcs11Driver token, String tokenAlias, int tokenKeyIdentifier) throws Exception {
		// X.509 does not allow an empty extensions field, so the field is left out when nothing
		// was added.
		if (!extensionsGenerator.isEmpty()) {
			tbsGenerator.setExtensions(extensionsGenerator.generate());
		}
		TBSCertificateStructure tbsCertificate = tbsGenerator.generateTBSCertificate();
		// The DER encoding of the TBS structure is exactly what the certificate signature covers;
		// the digest name is looked up from the OID's dotted form.
		byte[] hash = MessageDigest.getInstance(LP7Crypto.getDigestAlgorithmName(digestAlgorithm.getId()))
				.digest(tbsCertificate.getDEREncoded());
		// DigestInfo binds the hash to its algorithm; it is the value an RSA PKCS#1 v1.5 signature
		// covers, so the token is given this rather than the bare hash.
		DigestInfo digestInfo = new DigestInfo(new AlgorithmIdentifier(digestAlgorithm, new DERNull()), hash);
		byte[] signature = token.SignWithRSA(tokenAlias, tokenKeyIdentifier, digestInfo.getDEREncoded());

		// A certificate is the DER SEQUENCE of TBS, signature algorithm and signature as a BIT
		// STRING, in that order.
		ASN1EncodableVector certificate = new ASN1EncodableVector();
		certificate.add(tbsCertificate);
		certificate.add(signatureAlgorithm);
		certificate.add(new DERBitString(signature));
		// Parsing the bytes with the platform certificate factory yields a standard
		// X509Certificate and throws if the assembled encoding is malformed.
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(new DERSequence(certificate).getEncoded()));
	}
}
