/*
 * Models an ASN.1 sequence of up to four optional, implicitly tagged fields: file name [0],
 * extension [1], last-modified time [2] and reference [3]. An instance is either decoded from a
 * sequence or built from values, and toASN1Object writes the present fields back in tag order.
 */
package com.tordafen.lp7.cluster;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;

class ContentFileInformation
	extends	ASN1Encodable
{
	private DERUTF8String				fileName;
	private DERUTF8String				fileExtension;
	private DERGeneralizedTime			fileLastModified;
	private DERUTF8String				fileReference;
 		
	/**
	 * Decodes the implicitly tagged fields of the sequence.
	 * 
	 * @param sequence
	 */
	public ContentFileInformation(ASN1Sequence	sequence)
	{
		// Every element must be a DERTaggedObject or the cast fails. Tags other than 0 to 3 are
		// skipped, and a repeated tag overwrites the earlier value, so the last one wins.
		Enumeration	e = sequence.getObjects ();
		
		while (e.hasMoreElements ())
		{
			DERTaggedObject				tagged;
			
			tagged = (DERTaggedObject) e.nextElement ();
			
			switch (tagged.getTagNo ())
			{
				case 0:
					fileName = DERUTF8String.getInstance (tagged, false);
					break;
					
				case 1:
					fileExtension = DERUTF8String.getInstance (tagged, false);
					break;
					
				case 2:
					fileLastModified = DERGeneralizedTime.getInstance (tagged, false);
					break;
					
				case 3:
					fileReference = DERUTF8String.getInstance (tagged, false);
					break;
			}			
		}
	}
	
	/**
	 * 
	 * @param fName
	 * @param fileExt
	 * @param fileLastmodified
	 * @param fileReference
	 */
	public ContentFileInformation(DERUTF8String fName, 
									DERUTF8String fileExt, 
									DERGeneralizedTime fileLastmodified,
									DERUTF8String fileReference)
	{
		// A null argument leaves its field unset, and toASN1Object then omits that element.
		if (fName != null)
			this.fileName = DERUTF8String.getInstance (fName.toASN1Object ());
		if (fileExt != null)
			this.fileExtension = DERUTF8String.getInstance (fileExt.toASN1Object ());
		if (fileLastmodified != null)
			this.fileLastModified = DERGeneralizedTime.getInstance (fileLastmodified.toASN1Object ());
		if (fileReference != null)
			this.fileReference = DERUTF8String.getInstance (fileReference.toASN1Object ());
	}
	
	/**
	 * Returns null unchanged and an existing instance as-is; any other object is parsed as a
	 * sequence.
	 */
	public static ContentFileInformation getInstance (
			Object		o)
	{
		if (o == null || o instanceof ContentFileInformation)
		{
			return (ContentFileInformation) o;
		}
		
		return new ContentFileInformation(ASN1Sequence.getInstance(o));
	}

	
	public DERUTF8String getFileName()
	{
		return fileName;
	}

			
	public DERUTF8String getFileExtension()
	{
		return fileExtension;
	}

			
	public DERGeneralizedTime getFileLastModified()
	{
		return fileLastModified;
	}


	public DERUTF8String getFileReference()
	{
		return fileReference;
	}
	

	
	/**
	 * Encodes the present fields as implicitly tagged elements of a sequence.
	 * 
	 * @return
	 */
	public DERObject toASN1Object()
	{
		ASN1EncodableVector	v;
		
		v = new ASN1EncodableVector ();
		
		// Fields are written in tag order 0 to 3, so decoding the output restores the same values;
		// with every field null the result is an empty sequence.
		if (fileName != null)
			v.add (new DERTaggedObject (false, 0, fileName ));
		if (fileExtension != null)
			v.add (new DERTaggedObject (false, 1, fileExtension));
		if (fileLastModified != null)
			v.add (new DERTaggedObject (false, 2, fileLastModified));
		if (fileReference != null)
			v.add (new DERTaggedObject (false,3, fileReference));
		
		return new DERSequence (v);
	}
}
