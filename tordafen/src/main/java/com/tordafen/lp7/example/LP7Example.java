/*
 * Builds an LP7 document over a short text with throwaway self-signed RSA keys and adds an
 * original signature with a countersignature beneath it. It then encodes the document, parses
 * those bytes back, verifies the parsed copy and prints its signature tree. Printing goes through
 * the visitor: walk recurses over the tree, each signature dispatches to the case method for its
 * own type, and that method calls print, which puts the shared indent field first. The indent
 * grows before a node's children and shrinks after them, so walk calls must stay nested, and one
 * instance cannot print two trees at the same time.
 */
package com.tordafen.lp7.example;

import com.tordafen.lp7.LP7AppellationSignature;
import com.tordafen.lp7.LP7CounterSignature;
import com.tordafen.lp7.LP7Document;
import com.tordafen.lp7.LP7DocumentFactory;
import com.tordafen.lp7.LP7OriginalSignature;
import com.tordafen.lp7.LP7Signature;
import com.tordafen.lp7.LP7SignatureTreeNode;
import com.tordafen.lp7.LP7Visitor;
import com.tordafen.lp7.cluster.LP7ContentFileInformation;
import com.tordafen.lp7.cluster.LP7Crypto;
import com.tordafen.lp7.cluster.LP7SignerLocation;
import com.tordafen.pkcs12.Pkcs12AppletUtil;

import java.security.KeyPair;
import java.security.cert.Certificate;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.bouncycastle.jce.X509Principal;

/**
 * Example use of the LP7 library: create a document, add an original signature and a
 * countersignature, encode, reload and verify it, then print its signatures with an LP7Visitor.
 */
public class LP7Example implements LP7Visitor {

	/**
	 * Two spaces per tree level below the root; walk adds and removes them around each level, so
	 * it is empty again after a whole walk.
	 */
	private String indent = "";

	/** A new RSA key and its self-signed certificate, as its one-certificate path. */
	static Certificate[] selfSigned(String commonName, KeyPair keyPair) throws Exception {
		Hashtable attributes = new Hashtable();
		attributes.put(X509Principal.CN, commonName);
		Vector order = new Vector();
		order.add(X509Principal.CN);
		// The certificate is valid from now for one day (86400000 ms = 24 × 60 × 60 × 1000).
		long now = System.currentTimeMillis();
		return new Certificate[] {Pkcs12AppletUtil.generateSelfSignedCertificate(attributes, order, now, now + 86400000L, keyPair)};
	}

	public static void main(String[] args) throws Exception {
		// Each LP7 signing call takes two keys, a signing key and a transaction key, each with its
		// own one-certificate path; the example reuses both pairs for every signature.
		KeyPair signer = Pkcs12AppletUtil.generateKeyPair("RSA", 2048);
		KeyPair transaction = Pkcs12AppletUtil.generateKeyPair("RSA", 2048);
		Certificate[] signerPath = selfSigned("Example Signer", signer);
		Certificate[] transactionPath = selfSigned("Example Transaction", transaction);
		String[] sha256 = {LP7Crypto.DIGEST_SHA256};
		LP7SignerLocation location = new LP7SignerLocation("FR", "Paris", new String[] {""});

		LP7Document document = LP7DocumentFactory.createInstance("Hello LP7".getBytes(),
				signer.getPrivate(), signerPath, sha256, transaction.getPrivate(), transactionPath, sha256,
				location, new LP7ContentFileInformation(null, null, null, null), null);
		// The node returned here is the parent that the countersignature below is attached to.
		LP7SignatureTreeNode original = document.addOriginalSignature(signer.getPrivate(), signerPath, sha256,
				transaction.getPrivate(), transactionPath, sha256, location, null, null);
		document.addCounterSignature(signer.getPrivate(), signerPath, sha256,
				transaction.getPrivate(), transactionPath, sha256, location, original, null, null);

		// Verifying the reloaded copy rather than the in-memory document checks that the encoding
		// alone carries everything verify needs.
		LP7Document reloaded = LP7DocumentFactory.getInstance(document.getEncoded());
		reloaded.verify();
		System.out.println("Verified \"" + new String(reloaded.getSignedContent()) + "\":");
		// The walk starts from the root signature with an empty indent, and each level below is
		// printed two spaces further in.
		new LP7Example().walk(reloaded.getRootSignature());
	}

	void walk(LP7SignatureTreeNode node) {
		// visit calls back whichever case method matches the signature's runtime type, and that
		// method then calls print.
		node.getSignature().visit(this);
		indent += "  ";
		for (Iterator children = node.children().iterator(); children.hasNext();) {
			walk((LP7SignatureTreeNode) children.next());
		}
		// Dropping the two spaces added above restores the caller's indent; e.g. a child walked at
		// "  " returns with "  " again for its next sibling.
		indent = indent.substring(2);
	}

	void print(String type, LP7Signature signature) {
		// The line holds the indent, the type label, the signature's index and its certificate's
		// subject, e.g. "  Original signature <index> by CN=Example Signer".
		System.out.println(indent + type + " " + signature.getSignatureIndex() + " by " + signature.getCertificate().getSubjectX500Principal().getName());
	}

	public void caseLP7AppellationSignature(LP7AppellationSignature node) {
		print("Appellation signature", node);
	}

	public void caseLP7OriginalSignature(LP7OriginalSignature node) {
		print("Original signature", node);
	}

	public void caseLP7CounterSignature(LP7CounterSignature node) {
		print("Countersignature", node);
	}
}
