package com.tordafen.pkcs11.certificate;

import com.tordafen.lp7.cluster.LP7Crypto;
import com.tordafen.pkcs11.JNIPkcs11Driver;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.X509Principal;

import sun.security.provider.SecureRandom;

/**
 * This class is used to generate a certiicate with the certicate generator form Bouncy Castle API  
 */
public class X509CertUtil {
	
	/**
	 * Generate a self signed certificate
	 * @param attrs			Attributes of the certificate to generate (CN, O, OU, ...)
	 * @param order			Order of theses attributes
	 * @param notBefore		Validity of the certificate (not before)
	 * @param notAfter		Validity of the certificate (not after)
	 * @param publicKey		Modulus of the RSA key pair (generated)
	 * @param token			PKCS#11 token on which the private key is stored
	 * @param tokenAlias	Alias of the token
	 * @param tokenKeyIdentifier	Identifier of the key pair
	 * @return	The certificate generated
	 * @throws Exception			Exception during the generation or error during the signature
	 * @throws SignatureException	Error during the signature
	 * @throws InvalidKeyException	Error during the signature
	 */
	public static X509Certificate generateSelfSignedCertificate(Hashtable attrs, Vector order, long notBefore, long notAfter, byte[] publicKey, JNIPkcs11Driver token, String tokenAlias, int tokenKeyIdentifier) throws Exception,SignatureException,InvalidKeyException
    {
		 X509CertificateFactory certGen = new X509CertificateFactory();
		 // Using the same name as both issuer and subject makes the certificate self-signed.
		 X509Principal x509name = new X509Principal(order, attrs);		 
		 certGen.setIssuerDN(x509name);
		 // Both validity bounds are milliseconds since the epoch.
		 certGen.setNotBefore(new Date(notBefore));
		 certGen.setNotAfter(new Date(notAfter));
		 certGen.setSubjectDN(x509name);
		 // Signum 1 reads the bytes as an unsigned big-endian number, so a single 0x80 byte gives
		 // 128, not -128. The exponent is read from the token, so publicKey must be the modulus of
		 // that same key pair.
		 RSAPublicKeyStructure rsaPublicKey = new RSAPublicKeyStructure(new BigInteger(1, publicKey),new BigInteger(1,token.GetPublicExponent(tokenAlias, tokenKeyIdentifier)));
		 certGen.setPublicKey(PKCSObjectIdentifiers.rsaEncryption,rsaPublicKey);		//RSA
		 certGen.setSignatureAlgorithm(PKCSObjectIdentifiers.sha1WithRSAEncryption,new DERObjectIdentifier(LP7Crypto.DIGEST_SHA1)); //SHA-1
		 SecureRandom random = new SecureRandom();
	     byte randomSerialNumber[] = new byte[16];
	     random.engineNextBytes(randomSerialNumber);
		 // 16 random bytes, read as unsigned, give a positive serial number of at most 128 bits.
		 certGen.setSerialNumber(new BigInteger(1, randomSerialNumber));		// Generate a random serial number.
		 // The false argument marks the key usage extension as non-critical.
		 certGen.addExtension(X509Extensions.KeyUsage,false,new KeyUsage(KeyUsage.digitalSignature | KeyUsage.dataEncipherment));      		
	     // The signature is made on the token with the private key selected by tokenAlias and
	     // tokenKeyIdentifier.
	     return certGen.generateX509Certificate(token, tokenAlias, tokenKeyIdentifier);
	}

}
