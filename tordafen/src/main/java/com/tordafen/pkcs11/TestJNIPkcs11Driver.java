/*
 * Exercises the native driver from start to finish: it initializes the PKCS#11 library, waiting
 * for a card if none is present, then opens a session, reads and parses the user certificate, logs
 * in as user and signs a buffer. Each step runs only after the one before it succeeds, and any
 * exception ends the run with a stack trace.
 */
package com.tordafen.pkcs11;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * This class is used to test the use of the JNI PKCS#11 interface.
 */
public class TestJNIPkcs11Driver {

	/**
	 * For test
	 * @param args	Arguments given to the main. Not used
	 */
	public static void main(String[] args) {
		
        try {
        	// These 100 zero bytes are the raw data that gets signed, and the signature then
        	// replaces them.
        	byte[] buffer = new byte[100];
            byte[] userCertificate = null;

            CertificateFactory cf = null;
            X509Certificate userCert = null;

            JNIPkcs11Driver token = new JNIPkcs11Driver();

            try {
                token.Initialize("slbCk.dll");
                System.out.println("Initialize OK");

            } catch (Exception e) {
                // The driver reports errors as numeric message text; a message that is not a
                // number makes parseInt throw, and the outer catch handles that.
                if (Integer.parseInt(e.getMessage()) == JNIPkcs11Driver.PKCS11_ERR_ANY_TOKEN) { //any card need to be inserted
                    System.out.println("Please insert your smartcard...");
                    // Blocks until a card event, then retries Initialize once; a second failure
                    // goes to the outer catch.
                    token.WaitForEventCard("slbCk.dll", true);
                    token.Initialize("slbCk.dll");
                    System.out.println("Initialize OK");

                } else {
                    throw (e);
                }
            }
            token.OpenSession();
            System.out.println("OpenSession OK");

            userCertificate = token.GetUserCertificate();
            System.out.println("GetUserCertificate OK");

            cf = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream bis = new ByteArrayInputStream(userCertificate);
            // Parses the DER bytes returned by the token into an X.509 certificate object.
            userCert = (X509Certificate) cf.generateCertificate(bis);
            System.out.println(userCert.toString());

            token.Login(JNIPkcs11Driver.CKU_USER, "PIN_PLACEHOLDER".getBytes());
            System.out.println("Login OK");
            buffer = token.SignWithRSA(buffer);
            System.out.println("SignWithRSA OK");

        } catch (Exception e) {
        	e.printStackTrace();
        }

	}

}
