package com.tordafen.lp7.cluster;

import com.tordafen.lp7.exceptions.LP7InvalidCertificatePathException;

import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Several utility methods.
 */ 
public class LPCertUtil {
    
    /**
     * Verify that all certificates are valid with the root certificate at the end.
     * @param certPath Path of X509Certificates to verify.
     * @throws LP7InvalidCertificatePathException Certificate path is empty, is not valid or is not ended with root certificate. 
     */
    public static void verifyCertificatePath(final Certificate[] certPath) 
        throws LP7InvalidCertificatePathException {
            
        // With a null provider, verification uses the default provider lookup.
        verifyCertificatePath(certPath, null);
    }        
        
    /**
    * Verify that all certificates are valid with the root certificate at the end
    * @param certPath Path of X509Certificates to verify
    * @param provider The provider to use in the verification
    * @throws LP7InvalidCertificatePathException Certificate path is empty, is not valid or is not ended with root certificate. 
    */
    public static void verifyCertificatePath(final Certificate[] certPath, final Provider provider) 
        throws LP7InvalidCertificatePathException {
        
        // Test params
        if (certPath == null || certPath.length == 0) {
            throw new LP7InvalidCertificatePathException("Certificate path is empty.",
                                                         certPath);
        }

        X509Certificate previousCertNode = null;

        // Index 0 is the end certificate and the last element must be the root, so the loop walks
        // from the root down.
        for (int i = certPath.length - 1; i >= 0; i--) {
            X509Certificate currentCertNode = (X509Certificate) certPath[i];

            try {
                currentCertNode.checkValidity();
            } catch (CertificateException ex) {
                throw new LP7InvalidCertificatePathException("Certificate not valid at this date.",
                                                             certPath);
            }

            if (previousCertNode == null) {
                // First item ==> root
                
                if (!currentCertNode.getSubjectX500Principal()
                             .equals(currentCertNode.getIssuerX500Principal())) {
                    throw new LP7InvalidCertificatePathException("No root certificate.",
                                                                 certPath);
                }
                
                try {
                    if (provider == null) {
                        currentCertNode.verify(currentCertNode.getPublicKey());
                    } else {
                        currentCertNode.verify(currentCertNode.getPublicKey(), provider.getName());
                    }
                } catch (Exception ex) {
                    // Any exception, including an unknown provider name, is reported as a path
                    // failure, and the cause is not kept.
                    throw new LP7InvalidCertificatePathException("Invalid root certificate verification.",
                                                                 certPath);
                }
            } else {
                // Next items

                if (!currentCertNode.getIssuerX500Principal()
                             .equals(previousCertNode.getSubjectX500Principal())) {
                    // Each certificate must be issued by the one checked before it and signed with
                    // that certificate's key.
                    throw new LP7InvalidCertificatePathException("Invalid certificate path.",
                                                                 certPath);
                }

                // An issuer below the root must be a CA whose path length allows the i
                // certificates under it that issue others.
                if (i < certPath.length - 2 && previousCertNode.getBasicConstraints() < i) {
                    throw new LP7InvalidCertificatePathException("Issuer is not a CA certificate.",
                                                                 certPath);
                }

                try {
                    if (provider == null) {
                        currentCertNode.verify(previousCertNode.getPublicKey());
                    } else {
                        currentCertNode.verify(previousCertNode.getPublicKey(), provider.getName());
                    }
                } catch (Exception ex) {
                    throw new LP7InvalidCertificatePathException("Invalid certificate verification.",
                                                                 certPath);
                }
            }

            // Mark certificate as the previous one
            previousCertNode = currentCertNode;
        }
    }
}
