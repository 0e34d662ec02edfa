package com.tordafen.cert;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.openssl.PEMReader;

public class CertUtil {
	
	public static final String PKCS7_ENCODING = "PKCS7";
	public static final String PKIPATH_ENCODING = "PkiPath";
	
	/**
	 * OpenSSL PEM encoding
	 */
	public static final String OPENSSL_PEM_ENCODING = "OpenSSL_PEM";
	
	private static final String X509_CERT_TYPE = "X.509";

	/**
	 * Walks from startCert towards the root and returns the chain leaf first. Each parent is the
	 * certificate whose subject equals the current issuer. It stops at a self-signed certificate
	 * at the first certificate with no parent found, or at a parent already in the chain.
	 */
	private static List establishTrustCertificatePath(X509Certificate startCert, Certificate[] certs, Certificate[] trustedIssuerCerts) {

		List pathCertList = new ArrayList();
		
		X509Certificate cert = startCert;		
		
		while (true) {
			
			// Add current cert to certificate path
			pathCertList.add(cert);
			
			// Check if current cert is self-signed
			if (cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) {
				// Root reached
				return pathCertList;
			}
						
			// Find parent certificate
			X509Certificate parentCert = searchParentCertificate(certs, cert);
			// Trusted issuers are searched only when certs has no parent, so a match in certs
			// always wins.
			if ( parentCert == null) {
				
				// With no trusted list the chain simply ends here, and its last element need not
				// be a root.
				if ( trustedIssuerCerts == null ) {					
					return pathCertList;					
				}
				
				// Search parent certificate in trusted CA issuers
				parentCert = searchParentCertificate(trustedIssuerCerts, cert);
				if ( parentCert == null ) {					
					return pathCertList;					
				}
			}
			
			// Parent certificate found, iteration
			if ( pathCertList.contains(parentCert) ) {
				return pathCertList;
			}
			cert = parentCert;
		}
	}
	
	private static X509Certificate searchParentCertificate(Certificate[] certs, X509Certificate cert) {
		
		X509Certificate parentCert = null;
		
		for (int i=0; i<certs.length; i++) {
			X509Certificate currentCert = (X509Certificate)certs[i];
			
			// The identity test skips the certificate itself. The first match in array order is
			// taken even if several share the subject.
			if ( currentCert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()) && currentCert != cert ) {
				parentCert = currentCert;
				break;
			}
		}
		
		return parentCert;
	}
	
	/**
	 * Same as passing a null provider, which uses the default provider.
	 */
	public static Certificate[] loadCertificates(File file, String encoding) throws CertificateException, NoSuchProviderException, IOException {
		return loadCertificates(file, encoding, null);
	}
	
	public static Certificate[] loadCertificates(File file, String encoding, String signatureProvider) throws CertificateException, NoSuchProviderException, IOException {
		List certsList = new ArrayList();
		
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
		
			CertificateFactory cf = null;
			if ( signatureProvider == null ) {
				cf = CertificateFactory.getInstance(X509_CERT_TYPE);	// Default security provider
			} else {
				cf = CertificateFactory.getInstance(X509_CERT_TYPE, signatureProvider);
			}
			
			Collection certsCollection = null;
			
			// PEM objects other than X509Certificate are skipped, and certsCollection stays null
			// on this branch.
			if ( OPENSSL_PEM_ENCODING.equals(encoding) ) {
				PEMReader pr = new PEMReader(new InputStreamReader(fis), null, cf.getProvider().getName());
				Object cert = null;
				while ( (cert = pr.readObject()) != null ) {
					if ( cert instanceof X509Certificate ) {
						certsList.add(cert);
					}
				}
				
			} else {
				// Any other encoding
				if ( encoding != null ) {
					// Only certificates
					certsCollection = cf.generateCertPath(fis, encoding).getCertificates();			    		
				} else {
					// With a null encoding, the factory reads a sequence of certificates from the
					// stream, DER or PEM.
					certsCollection = cf.generateCertificates(fis);
				}				
			}
			
			if (certsCollection != null) {
		    	Iterator it = certsCollection.iterator();
		    	while ( it.hasNext() ) {
		    		X509Certificate cert = (X509Certificate)it.next();
		    		if ( cert != null ) {
		    			certsList.add(cert);	
		    		}
		    	}
		    }
		} finally {
			// Close errors are swallowed so they cannot replace an exception thrown while parsing.
			if ( fis != null ) {
				try {
					fis.close();
				} catch (IOException e1) {
					// Ignore
				}
			}
		}
		
		return (Certificate[])certsList.toArray(new Certificate[certsList.size()]);
	}
	
	/**
	 * Concatenates the chain of every certificate not yet present, compared by reference.
	 * Ancestors can repeat: certs {leaf1, leaf2, ca, root} gives [leaf1, ca, root, leaf2, ca,
	 * root], and ca and root are then skipped.
	 */
	public static Certificate[] buildCertificatePath(Certificate[] certs, Certificate[] trustedIssuerCerts) {
		
		List pathCertList = new ArrayList();
		
		// Search for each certificate the ancestor certificate path
		for (int i=0; i<certs.length; i++) {			
			X509Certificate cert = (X509Certificate)certs[i];

			// Verify that current certificate was not already included in certificate path
			boolean foundInTrustPath = false;
			Iterator it = pathCertList.iterator();							
			while ( it.hasNext() ) {				
				Object certInPath = it.next();
				if ( certInPath == cert ) {
					foundInTrustPath = true;
				}
			}
			
			if ( !foundInTrustPath ) {
				List trustCertList = establishTrustCertificatePath(cert, certs, trustedIssuerCerts);
				pathCertList.addAll(trustCertList);
			}
		}
		
		return (Certificate[])pathCertList.toArray(new Certificate[pathCertList.size()]);
	}
	
	public static void verifyCertificatePath(Certificate[] certificatePath) throws LP7InvalidCertificatePathException {
		verifyCertificatePath(certificatePath, null);
	}
	
	/**
	 * Expects a path ordered leaf first with the root last, and walks it from the end. issuerCert
	 * holds the previously checked certificate, which is the issuer of cert, so each certificate
	 * is checked against its issuer's public key.
	 */
	public static void verifyCertificatePath(Certificate[] certificatePath, Provider provider) throws LP7InvalidCertificatePathException {
		// A null or empty path is rejected rather than treated as valid.
		if ( certificatePath == null || certificatePath.length == 0 ) {
			throw new LP7InvalidCertificatePathException("Certificate path is empty.", certificatePath);
		}
		
		X509Certificate issuerCert = null;
		
		// Iterate through certificate array 
		for (int i=certificatePath.length - 1; i >= 0; i--) {
			X509Certificate cert = (X509Certificate)certificatePath[i];
			
			try {
				cert.checkValidity();
			} catch (CertificateException ex) {
				throw new LP7InvalidCertificatePathException("Certificate not valid at this date.", certificatePath);
			}
			
			if ( issuerCert == null ) {
				// First certificate, CA root
				if ( !cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()) ) {
					throw new LP7InvalidCertificatePathException("No root certificate.", certificatePath);
				}
				
				try {
					if ( provider == null ) {
						// Default provider
						cert.verify(cert.getPublicKey());
					} else {
						// Provided provider
						cert.verify(cert.getPublicKey(), provider.getName());
					}
					
				} catch (Exception ex) {
					// Any failure here, including an unknown provider name, becomes this one
					// exception and the cause is not kept.
					throw new LP7InvalidCertificatePathException("Invalid root certificate verification.", certificatePath);
				}
				
				
			} else {
				// Check associations
				if ( !cert.getIssuerX500Principal().equals(issuerCert.getSubjectX500Principal()) ) {
					throw new LP7InvalidCertificatePathException("Invalid certificate path.", certificatePath);
				}
				
				// An issuer below the root must be a CA whose path length allows the i certificates under it that issue others
				if ( i < certificatePath.length - 2 && issuerCert.getBasicConstraints() < i ) {
					throw new LP7InvalidCertificatePathException("Issuer is not a CA certificate.", certificatePath);
				}
				
				try {
					if ( provider == null ) {
						// Default provider
						cert.verify(issuerCert.getPublicKey());
					} else {
						// Provided provider
						cert.verify(issuerCert.getPublicKey(), provider.getName());
					}
					
				} catch (Exception ex) {
					throw new LP7InvalidCertificatePathException("Invalid certificate verification.", certificatePath);
				}
			}
			
			// Next certificate
			issuerCert = cert;
		}
	}
	
}
