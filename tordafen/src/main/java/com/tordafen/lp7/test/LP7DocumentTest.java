/*
 * Runs a JUnit 3 test of LP7 document creation, signing and round-trip encoding. setUp loads three
 * credential sets from PKCS#12 files, with the appellation and transaction credentials read from
 * the same file. testLP7Creation creates a document over a short text, prints its signed content
 * and type OID, then encodes, reloads and verifies it. It then adds ten original signatures, each
 * with a countersignature that is itself countersigned, and repeats the encode, reload and verify
 * cycle. Any exception is logged and turned into a test failure.
 */
package com.tordafen.lp7.test;

import com.tordafen.cert.CertificateManager;
import com.tordafen.lp7.cluster.LP7Crypto;
import com.tordafen.lp7.LP7Document;
import com.tordafen.lp7.LP7DocumentFactory;
import com.tordafen.lp7.cluster.Document;
import com.tordafen.lp7.cluster.LP7ContentFileInformation;
import com.tordafen.lp7.cluster.LP7SignerLocation;

import junit.framework.TestCase;
import junit.textui.TestRunner;

/**
 * LP7 signed file test
 */
public class LP7DocumentTest extends TestCase {
	/**
	 * Both log overloads print only while this flag is true.
	 */
	boolean DEBUG = true;

	private LP7Document lp7Document;
	private CertificateManager appellationSignature;
	private CertificateManager userSignature;
	private CertificateManager transactionSignature;
	
	public LP7DocumentTest(String name) {
		super(name);
	}
	public static void main(String[] args) {
		TestRunner.run(LP7DocumentTest.class);
	}
	public void log(Exception _ex) {
		if (DEBUG) {
			_ex.printStackTrace();
		}
	}
	public void log(String _msg) {
		if (DEBUG) {
			System.out.println(_msg);
		}
	}
	protected void setUp() throws Exception {
		
		try
		{
			// private/public key pair
			appellationSignature = new CertificateManager();
			// The transaction credentials below come from this same file, so the appellation and
			// transaction keys are identical.
			appellationSignature.loadFromPkcs12File("fd.p12", "<P12_PASSWORD>".toCharArray());

			userSignature = new CertificateManager();
			userSignature.loadFromPkcs12File("lpCertificate.p12", "<USER_P12_PASSWORD>".toCharArray());
			
			transactionSignature = new CertificateManager();
			transactionSignature.loadFromPkcs12File("fd.p12", "<P12_PASSWORD>".toCharArray());
		}
		catch (Exception e)
		{
			log(e);
			// Failing here stops the test method from running at all.
			fail();
		}
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testLP7Creation()
	{
	    try
	    {
	    	// create signer location
			String [] postalAddress = {
					"1, rue de l'Exemple",
					"00000" 
						};
			LP7SignerLocation signerLocation = new LP7SignerLocation(
					"FRANCE", 
					"", 
					postalAddress);
	    	    
			// Create LP7 document
			lp7Document = 
				LP7DocumentFactory.createInstance(
						"Hello World!".getBytes(),
						appellationSignature.getPrivateKey(),
						appellationSignature.getAllCertificates(),
						new String[] {
								LP7Crypto.DIGEST_SHA256 } , 
						
						transactionSignature.getPrivateKey(),
						transactionSignature.getAllCertificates(),
						new String[] {
								LP7Crypto.DIGEST_SHA512 
							},
						signerLocation,
						
						new LP7ContentFileInformation(
								null,
								"", 
								null, 
								""),
						null);
			
			// Each byte is cast directly to a char, which prints the single-byte text "Hello
			// World!" correctly but would garble multi-byte content.
			byte [] signedContent = lp7Document.getSignedContent();
			System.out.print("signedContent = ");
			for (int i=0; i<signedContent.length ; i++)
			{
				System.out.print((char)signedContent[i]);
			}
			System.out.println();
			String signedContentTypeOID = lp7Document.getSignedContentTypeOID();
			System.out.println("signedContentTypeOID = " + signedContentTypeOID);
			
			// save document
			byte [] encoded = lp7Document.getEncoded();

			// Verification runs on the reloaded copy, so it checks the encoded form rather than
			// the in-memory object.
			lp7Document = Document.load(encoded);
			lp7Document.verify();

			String [] userPostalAddress = {
					"2, rue de l'Exemple",
					"00000" 
						};
			LP7SignerLocation userSignerLocation = new LP7SignerLocation(
					"FRANCE", 
					"Paris", 
					userPostalAddress);
			
			// getChildAt(i) relies on the i-th original signature added in this loop being the
			// root's child at index i. Each new countersignature is then expected at index 0
			// beneath that signature, where it is countersigned in turn.
			for (int i=0 ; i< 10 ; i++)
			{
				lp7Document.addOriginalSignature(
						userSignature.getPrivateKey(),
						userSignature.getAllCertificates(),
						new String[] {
								LP7Crypto.DIGEST_SHA256 }, 
						
						transactionSignature.getPrivateKey(),
						transactionSignature.getAllCertificates(),
						new String[] {
								LP7Crypto.DIGEST_SHA256 }, 
						
						userSignerLocation, 
						"", 
						null);

				// add countersignature to original signature
				lp7Document.addCounterSignature(
						userSignature.getPrivateKey(),
						userSignature.getAllCertificates(),
						new String[] {
								LP7Crypto.DIGEST_SHA256 }, 
						
						transactionSignature.getPrivateKey(),
						transactionSignature.getAllCertificates(),
						new String[] {
								LP7Crypto.DIGEST_SHA256 }, 

						userSignerLocation, 
						lp7Document.getRootSignature().getChildAt(i), 
						"test", 
						null);
				
				// add countersignature to countersignature
				lp7Document.addCounterSignature(
						userSignature.getPrivateKey(),
						userSignature.getAllCertificates(),
						new String[] {
								LP7Crypto.DIGEST_SHA1 }, 
						
						transactionSignature.getPrivateKey(),
						transactionSignature.getAllCertificates(),
						new String[] {
								LP7Crypto.DIGEST_SHA256 }, 
						
						userSignerLocation, 
						lp7Document.getRootSignature().getChildAt(i).getChildAt(0), 
						null, 
						null);
			}
			// save document
			encoded = lp7Document.getEncoded();
			
			// After the loop, the reloaded document carries 30 added signatures (10 originals, 10
			// countersignatures and 10 nested countersignatures), all of which must verify.
			lp7Document = Document.load(encoded);
			lp7Document.verify();
	    }
	    catch (Exception e)
	    {
	      log(e);
	      // Any exception from creation, signing, loading or verification ends the test as a
	      // failure after the stack trace is printed.
	      fail();
	    }
	}
	
}
