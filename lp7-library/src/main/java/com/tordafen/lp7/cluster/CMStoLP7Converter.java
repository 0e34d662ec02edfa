/*
 * Converts a CMS SignedData stream into an LP7 document. convert parses the ContentInfo, requires
 * the signedData content type and exactly one SignerInfo, collects the digest algorithms, and
 * decodes the certificates and CRLs through the "BC" provider. getSignatureTree then walks the
 * counterSignature unsigned attributes depth-first on the stack inherited from CMStoLP7Walker. For
 * each SignerInfo it checks type, version and index with signatureIsSupported and resolves a
 * certificate path with getSignerId and buildCertificatePath. One set of signature indexes is
 * shared across the whole walk, so each index may occur only once and the finished set must be
 * exactly 0 to n-1.
 */
package com.tordafen.lp7.cluster;

import com.tordafen.lp7.LP7Document;
import com.tordafen.lp7.exceptions.LP7Exception;
import com.tordafen.lp7.exceptions.LP7SignatureException;
import com.tordafen.lp7.exceptions.LP7SignatureNotSupportedException;
import com.tordafen.lp7.exceptions.TSPException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

class CMStoLP7Converter
	extends	CMStoLP7Walker
{
	/**
	 * Reads a single ASN.1 object from the stream and interprets it as a ContentInfo; any I/O
	 * failure while reading is rethrown as an LP7Exception that keeps the original cause.
	 */
	private static ContentInfo readContentInfo(InputStream envelopedData)
		throws LP7Exception
	{
        try {
            ASN1InputStream		in = new ASN1InputStream(envelopedData);
            
            return ContentInfo.getInstance(in.readObject());
        } 
        catch (IOException exception) {
            throw new LP7Exception("IOException reading content.", exception);
        }
	}
	
    /**
     * Returns the signer certificate followed by its issuers in chain order, linking each step by
     * matching a certificate's subject name to the previous issuer name. Every element of the
     * collection is cast to X509Certificate. If no certificate matches the signer id, the result
     * is an empty array rather than null.
     */
    public static Certificate[] buildCertificatePath(
            Collection						certificates,
            LP7SignerId						signerCertificateId)
    {
        List								list = new ArrayList();
        X509Certificate						certificate = null;
        X500Principal						lastIssuer;
        X500Principal						lastSubject;
        
        // Find the signer certificate.
        for (Iterator iterator = certificates.iterator (); iterator.hasNext ();) {
            X509Certificate current = (X509Certificate) iterator.next();

            if (signerCertificateId.match (current)) {
            	certificate = current;
                break;
           }
        }
        
        // No signer certificate found: callers receive a zero-length path and must handle it.
        if (certificate == null)
        	return (Certificate[]) list.toArray (new Certificate[0]);
        
        list.add (certificate);
        // The walk stops as soon as issuer equals subject, so a self-issued signer certificate
        // yields a path of length one.
        lastIssuer = certificate.getIssuerX500Principal ();
        lastSubject = certificate.getSubjectX500Principal ();
        
        // Walk up the issuers until a self-issued certificate is reached.
        for (Iterator iterator = certificates.iterator (); iterator.hasNext ()
        		&& ! lastIssuer.equals (lastSubject);) 
        {
            X509Certificate current = (X509Certificate) iterator.next();
            
            // The contains check keeps a certificate from being added twice, so two certificates
            // that name each other as issuer cannot loop forever; once a full scan adds nothing,
            // the loop ends.
            if (current.getSubjectX500Principal().equals(lastIssuer) && ! list.contains (current)) {
                list.add (current);
                lastIssuer = current.getIssuerX500Principal ();
                lastSubject = current.getSubjectX500Principal ();
                // Restarting the scan after each match makes the result independent of collection
                // order. For example, root, intermediate, signer still yields signer,
                // intermediate, root. The walk ends at a self-issued certificate, or when a full
                // scan finds no issuer not already in the path.
                iterator = certificates.iterator ();
            }
        }

        // The path holds the signer first and the most distant issuer found last.
        return (Certificate[]) list.toArray (new Certificate[list.size ()]);
    }
    
    /**
     * Decodes every certificate in the SignedData certificate set into an X509Certificate by
     * re-encoding it to DER and parsing it with an X.509 CertificateFactory from the named
     * provider. Without a certificate set the result is an empty set. An unknown provider name
     * surfaces as NoSuchProviderException, and parse failures become LP7Exception.
     */
    public static Set getCertificates(
       	SignedData							signedData,
    	String								provider)
    	throws NoSuchProviderException, 
    		LP7Exception
    {
    	// A HashSet uses Certificate.equals, which compares encodings, so two identical
    	// certificates in the input end up as one entry.
    	Set									certificates = new HashSet (); 
    	ByteArrayOutputStream				bOut;
    	ASN1OutputStream					aOut;
    	CertificateFactory					fact;
    	X509Certificate						cert;
    		
    	if (signedData.getCertificates() == null)
    		return certificates;
    		
		// One buffer is reused for every element; the reset at the end of each iteration ensures
		// each parse sees only the bytes of the current certificate.
		bOut = new ByteArrayOutputStream();
        aOut = new ASN1OutputStream(bOut);
        
        try
        {
        	fact = CertificateFactory.getInstance ("X.509", provider);
        }
        catch (CertificateException exception)
        {
        	throw new LP7Exception ("Can't get certificate factory.", exception);
        }
        
        try
        {
            Enumeration							e = signedData.getCertificates ().getObjects ();
            
            while (e.hasMoreElements()) 
            {
                aOut.writeObject (e.nextElement());
                // The cast assumes the provider returns X.509 certificates for every entry; any
                // other certificate choice in the set would not pass this cast.
                cert = (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(bOut.toByteArray()));
                certificates.add (cert);
                bOut.reset ();
            }
        }
        catch (IOException exception)
        {
        	throw new LP7Exception ("Can't re-encode certificate.", exception);
        }
        catch (CertificateException exception)
        {
        	throw new LP7Exception ("Can't re-encode certificate.", exception);
        }
        return certificates;
    }
    
    /**
     * Decodes every CRL in the SignedData CRL set with the same re-encode-and-parse steps as
     * getCertificates; without a CRL set the result is an empty set, and encoding or parse errors
     * become LP7Exception.
     */
    public static Set getCRLs(
        	SignedData							signedData,
        	String								provider)
    	throws NoSuchProviderException,
    		LP7Exception
    {
    	Set									crls = new HashSet (); 
    	ByteArrayOutputStream				bOut;
    	ASN1OutputStream					aOut;
    	CertificateFactory					fact;
    	CRL									crl;
    		
    	if (signedData.getCRLs() == null)
    		return crls;
    		
		bOut = new ByteArrayOutputStream ();
        aOut = new ASN1OutputStream (bOut);
    	
        try
        {
        	fact = CertificateFactory.getInstance ("X.509", provider);
        }
        catch (CertificateException exception)
        {
        	throw new LP7Exception ("Can't get certificate factory.", exception);
        }
        
        Enumeration							e = signedData.getCRLs ().getObjects ();
        
        while (e.hasMoreElements ()) 
        {
        	try
        	{
        		aOut.writeObject (e.nextElement ());
        		crl = fact.generateCRL (new ByteArrayInputStream (bOut.toByteArray ()));
        		crls.add(crl);
        	}
            catch (IOException exception)
            {
            	throw new LP7Exception ("Can't re-encode CRL.", exception);
            }
            catch (CRLException exception)
            {
            	throw new LP7Exception ("Can't re-encode CRL.", exception);
            }
            
        	// The reset follows the try block, so a failed element never leaves bytes behind; the
        	// exception has already ended the loop in that case.
        	bOut.reset ();
        }
        	
    	return crls;
    }
    
    /**
     * Maps the CMS sid choice onto an LP7SignerId. A tagged sid carries a subject key identifier,
     * whose octets are stored as-is. An untagged sid is an IssuerAndSerialNumber: its issuer name
     * is stored as DER bytes and its serial number as a BigInteger.
     */
    public static LP7SignerId getSignerId(
            SignerIdentifier                        signerIdentifier)
    {
    	LP7SignerId							id = new LP7SignerId ();
    	
        try
        {
		    if (signerIdentifier.isTagged ())
		    {
		        ASN1OctetString						octString = ASN1OctetString.getInstance(signerIdentifier.getId ());
		        
		        id.setSubjectKeyIdentifier (octString.getOctets ());
		    }
		    else
		    {
		        IssuerAndSerialNumber			issuerAndSerialNumber = IssuerAndSerialNumber.getInstance(signerIdentifier.getId ());
		        ByteArrayOutputStream			bOut = new ByteArrayOutputStream ();
		        ASN1OutputStream				aOut = new ASN1OutputStream (bOut);
		        
		        // The issuer is re-encoded to DER bytes so that the comparison in
		        // LP7SignerId.match works on an encoded name, not on a name object.
		        aOut.writeObject(issuerAndSerialNumber.getName());
		        id.setIssuer (bOut.toByteArray ());			        
		        id.setSerialNumber (issuerAndSerialNumber.getSerialNumber ().getValue ());
		    }
        }
        catch (IOException exception)
        {
        	// The original IOException is not attached as the cause.
        	throw new IllegalArgumentException ("Invalid sid in SignerInfo.");
        }
        
        return id;
    }

    /**
     * Checks the signed attributes that classify a SignerInfo and returns its signature type OID
     * string. signatureType, signatureVersion and signatureIndex must all be present, and only the
     * first value of each is read. The type must be appellation, original or counter, with a
     * version no higher than that class's VERSION, so lower versions pass. The index is added to
     * the shared set, and a duplicate index fails.
     */
    private static String signatureIsSupported (
    		SignerInfo							signerInfo,
    		Set									signatureIndexes)
    	throws LP7SignatureException,
    		LP7SignatureNotSupportedException
    {
		AttributeTable									signedAttrs;
		Hashtable										signedAttributes;
		Attribute										attribute = null;	
		DERObjectIdentifier								derOID;
		int												signatureVersion;		
		int												signatureIndex;	
		String											signatureType;
		DERInteger										derInteger;
		DERInteger										lp7Version;
		
		// Without signed attributes there is nothing to classify, so the SignerInfo is rejected
		// before any lookup.
		if (signerInfo.getAuthenticatedAttributes () == null)
			throw new LP7SignatureException ("No signed attributes");
	    
		signedAttrs = new AttributeTable (signerInfo.getAuthenticatedAttributes ());
        signedAttributes = signedAttrs.toHashtable ();
        
        // Signature type.
        attribute = (Attribute) signedAttributes.get (LP7ObjectIdentifiers.id_lp7_aa_signatureType);
        if (attribute == null)
        	throw new LP7SignatureException ("No signatureType found in signed attributes.");
        
        derOID = DERObjectIdentifier.getInstance (attribute.getAttrValues ().getObjectAt (0).getDERObject ());
        signatureType = derOID.getId ();
        
        // Signature version.
        attribute = (Attribute) signedAttributes.get (LP7ObjectIdentifiers.id_lp7_aa_signatureVersion);
        if (attribute == null)
        	throw new LP7SignatureException ("No signatureVersion found in signed attributes.");
        
        lp7Version = DERInteger.getInstance (attribute.getAttrValues ().getObjectAt (0).getDERObject ());
        // intValue keeps only the low 32 bits of the encoded integer.
        signatureVersion = lp7Version.getValue ().intValue ();
        
        if (AppellationSignature.SIGNATURE_TYPE.equals (signatureType))
        {
        	// Example: a version-1 appellation signature passes only if
        	// AppellationSignature.VERSION is at least 1.
        	if (signatureVersion > AppellationSignature.VERSION)
        		throw new LP7SignatureNotSupportedException ("Appellation signature version " + signatureVersion + 
        				" not supported.");
        }
        else if (OriginalSignature.SIGNATURE_TYPE.equals (signatureType))
        {
    		if (signatureVersion > OriginalSignature.VERSION)
        		throw new LP7SignatureNotSupportedException ("Original signature version " + signatureVersion + 
        				" not supported.");
        }
        else if (CounterSignature.SIGNATURE_TYPE.equals (signatureType))
        {
    		if (signatureVersion > CounterSignature.VERSION)
        		throw new LP7SignatureNotSupportedException ("Counter signature version " + signatureVersion + 
        				" not supported.");
        }
        else
        	throw new LP7SignatureNotSupportedException ("Signature type not supported.");
        
        // Signature index.
        attribute = (Attribute) signedAttributes.get (LP7ObjectIdentifiers.id_lp7_aa_signatureIndex);
        if (attribute == null)
        	throw new LP7SignatureException ("No signature index found in signed attributes.");
        
        derInteger = DERInteger.getInstance (attribute.getAttrValues ().getObjectAt (0).getDERObject ());
        signatureIndex = derInteger.getValue ().intValue ();
        
        // Set.add returns false for a value already present, so a second signature that also
        // carries index 1 fails here and the first keeps it.
        if (! signatureIndexes.add (new Integer (signatureIndex)))
		   	throw new LP7SignatureException ("Signature index " + signatureIndex + 
		   			" is already present in the LP7 document signature list.");
        
        return signatureType;
    }
            
	/**
	 * Builds the tree depth-first. The sole SignerInfo is the appellation signature at the root,
	 * and the values of its counterSignature attribute become child nodes, recursively. The
	 * stack-depth check below assumes the inherited stack is empty on entry, so walks run one at a
	 * time.
	 */
	private static synchronized SignatureTree getSignatureTree (
			SignedData 							signedData,
	    	Collection							certificates)
    	throws NoSuchProviderException,
    		TSPException,
    		LP7Exception
	{
		AbstractSignature						lp7Signature;
		SignatureTreeNode						root;
		SignerInfo								appellationSignerInfo;
		SignerInfo								signatureSignerInfo;
		Certificate[]							appellationCertificatePath;	
		Certificate[]							signatureCertificatePath;
		Set										signatureIndexes;		
		String									signatureType;
		AttributeTable							attributeTable;
    	Attribute								counterSignatureAttribute;
		
		// Every node in the tree records its index in this one set, which also supplies the
		// signature count given to the tree.
		signatureIndexes = new HashSet ();
    	
		// Appellation signature
		appellationSignerInfo = SignerInfo.getInstance (signedData.getSignerInfos ().getObjectAt (0));
		
		// Verify if signature appellation is supported
		signatureType = signatureIsSupported (appellationSignerInfo, signatureIndexes);
		// The root position is reserved for the appellation type; an original or counter signature
		// there is rejected even though its type and version are supported.
		if (! AppellationSignature.SIGNATURE_TYPE.equals (signatureType))
			throw new LP7SignatureException ("Invalid signatureType for the appellation signature.");
		
		// Build the certificate path of this appellation signature
		appellationCertificatePath = buildCertificatePath (certificates,
						getSignerId (appellationSignerInfo.getSID ()));
		
		// The root signature is built before its children so that it can be stored on the stack
		// frame that owns them.
		lp7Signature = new AppellationSignature (appellationSignerInfo, appellationCertificatePath); 		
		root = new SignatureTreeNode (lp7Signature);
		stack.clear (); // frames left by a walk that threw
		
		// Counter signature
		if (appellationSignerInfo.getUnauthenticatedAttributes () != null)
		{
            attributeTable = new AttributeTable (appellationSignerInfo.getUnauthenticatedAttributes ());
            counterSignatureAttribute = attributeTable.get (CMSAttributes.counterSignature);
            if (counterSignatureAttribute != null)
            {
    	        // Each countersignature value of the root becomes a pending child in the first
    	        // frame.
    	        push (root, lp7Signature, counterSignatureAttribute.getAttrValues ().getObjects ());
            }
		}
		
        // The top frame hands out one child per pass and is popped when it has none left. A child
        // that has its own countersignatures pushes a new frame, so its descendants are finished
        // before its siblings.
        while (! stack.empty ())
        {
        	Frame								currentFrame = (Frame) stack.peek ();

        	// A frame built with a null children enumeration is simply popped.
        	if (currentFrame.children != null &&
        			currentFrame.hasNextChild ())
            {
    	        // Original signature or counter signature.
                signatureSignerInfo = new SignerInfo ((ASN1Sequence) currentFrame.nextChild());
                
    			// Verify if signature is supported
                signatureType = signatureIsSupported (signatureSignerInfo, signatureIndexes);
                           
    			signatureCertificatePath = buildCertificatePath (certificates,
    						getSignerId (signatureSignerInfo.getSID ()));
    
    			// A stack size of one means the current frame is the root's, so an original
    			// signature is accepted only as a direct child of the appellation signature;
    			// counter signatures may appear at any depth.
    			if (OriginalSignature.SIGNATURE_TYPE.equals (signatureType))
    			{
    				// Original signature must be directly under the appellation signature.
    	   			if (stack.size () != 1)
    	   				throw new LP7SignatureException ("Invalid position in the signature tree for this original " +
    	   						"signature.");
    					
    				lp7Signature = new OriginalSignature (signatureSignerInfo, signatureCertificatePath);
    			}    
    			else if (CounterSignature.SIGNATURE_TYPE.equals (signatureType))
				{
    				lp7Signature = new CounterSignature (signatureSignerInfo, signatureCertificatePath);
				}    						
    			else
    				throw new LP7SignatureException ("Invalid position in the signature tree for this appellation " +
    						"signature.");
    			// The new node is attached to the node of the frame that produced it, which keeps
    			// the tree shape equal to the nesting of the countersignature attributes.
    			SignatureTreeNode					newNode = new SignatureTreeNode (lp7Signature);
                currentFrame.lp7Node.add (newNode);
                
            	// Counter signature
        		if (signatureSignerInfo.getUnauthenticatedAttributes () != null)
        		{
                    attributeTable = new AttributeTable (signatureSignerInfo.getUnauthenticatedAttributes ());
                    counterSignatureAttribute = attributeTable.get (CMSAttributes.counterSignature);
                    if (counterSignatureAttribute != null)
                    {
            	        push (newNode, lp7Signature, counterSignatureAttribute.getAttrValues ().getObjects ());
                    }
        		}
            }
        	else        	
        		stack.pop ();
        }
        
   		// Indexes are distinct, so requiring each of 0 to size-1 makes the set exactly that range.
   		// Example: {0, 1, 2} passes, while {0, 2} has size 2 and fails at i = 1.
   		for (int i = 0 ; i < signatureIndexes.size () ; i++)
        	if (! signatureIndexes.contains(new Integer (i)))
        		throw new LP7Exception ("Signature index " + i + " is not present in the LP7 document.");
		
		return new SignatureTree (root, signatureIndexes.size ());
	}
	
	/**
	 * Entry point. It parses the stream, checks the content type and the SignerInfo count, and
	 * then builds the document from digest algorithms, encapsulated content, certificates, CRLs
	 * and the signature tree. Conversion stops at the first failure with an LP7Exception or a
	 * subclass, TSPException or NoSuchProviderException.
	 */
	public static LP7Document convert(
            InputStream						cmsInputStream)
		throws NoSuchProviderException,
			TSPException,
			LP7Exception
	{
        ContentInfo							contentInfo;
        SignedData							signedData;
        ASN1Sequence						sequence;
        Enumeration							digestAlgorithmsEnum;
        Set									certificates;
        Set									crls;
        Set									digestAlgorithms;
        SignatureTree						signatureTree;
        
        contentInfo = readContentInfo(cmsInputStream);
        
        if(! CMSObjectIdentifiers.signedData.equals(contentInfo.getContentType()))
        	throw new LP7Exception("Invalid CMS content type.");
        	
        signedData = SignedData.getInstance(contentInfo.getContent());

        // The tree builder reads SignerInfo 0 as its root, so exactly one top-level SignerInfo is
        // required; all other signatures must be nested as countersignatures.
        if(signedData.getSignerInfos().size() != 1)
        	throw new LP7Exception("Invalid number of SignerInfo.");

        // Get the digest algorithms
        digestAlgorithms = new HashSet();
        digestAlgorithmsEnum = signedData.getDigestAlgorithms().getObjects();
        while(digestAlgorithmsEnum.hasMoreElements()) {
            // Each digest algorithm entry is treated as a sequence and wrapped as an
            // AlgorithmIdentifier; the set collapses entries that compare equal.
            sequence = (ASN1Sequence) digestAlgorithmsEnum.nextElement();
            AlgorithmIdentifier		algorithmId = 
                new AlgorithmIdentifier(sequence);
            
            digestAlgorithms.add(algorithmId);
        }

        // An absent or empty certificate set is rejected here, so the tree builder always has
        // certificates to search.
        if(signedData.getCertificates() == null || signedData.getCertificates().size() == 0)
        	throw new LP7Exception("No certificate found.");

        // "BC" names the Bouncy Castle provider, which must be registered or
        // NoSuchProviderException is thrown.
        certificates = getCertificates(signedData, "BC");
        crls = getCRLs(signedData, "BC");
        // The certificates are decoded before the tree is built because every signature needs its
        // certificate path at construction time.
        signatureTree = getSignatureTree (signedData, certificates);
        return new Document(digestAlgorithms, 
              	signedData.getEncapContentInfo (),
              	certificates,
              	crls,
              	signatureTree);
	}
}
