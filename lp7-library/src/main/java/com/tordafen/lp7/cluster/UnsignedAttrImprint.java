/*
 * Pairs an attribute type identifier with a MessageImprint and converts the pair to and from a
 * two-element DER sequence; toASN1Object writes the pair in the order the sequence constructor
 * reads it.
 */
package com.tordafen.lp7.cluster;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.tsp.MessageImprint;

/**
 * Implements the UnsignedAttrImprint structure.
 * <pre>
 * UnsignedAttrImprint ::= SEQUENCE {
 *     attrType              OBJECT IDENTIFIER,
 *     attrMessageImprint    MessageImprint
 * }
 * </pre>
 */
class UnsignedAttrImprint extends ASN1Encodable
{
    private DERObjectIdentifier attrType;
	private MessageImprint attrMessageImprint;

    /**
     * Null comes back as null and an existing instance as itself; anything but a sequence is
     * rejected with IllegalArgumentException.
     */
    public static UnsignedAttrImprint getInstance(Object o)
    {
        if (o == null || o instanceof UnsignedAttrImprint)
        {
            return (UnsignedAttrImprint)o;
        }

        if (o instanceof ASN1Sequence)
        {
            return new UnsignedAttrImprint((ASN1Sequence)o);
        }

        throw new IllegalArgumentException("Unknown object in factory");
    }

    /**
     * explicit tells whether the tag wraps the sequence or replaces its own tag.
     */
    public static UnsignedAttrImprint getInstance(
            ASN1TaggedObject obj,
            boolean          explicit)
    {
        return getInstance(ASN1Sequence.getInstance(obj, explicit));
    }

    public UnsignedAttrImprint(
            ASN1Sequence seq)
    {
        // Elements are read by position: the first must already be an object identifier or the
        // cast fails, and elements after the second are ignored.
        attrType = (DERObjectIdentifier)seq.getObjectAt(0);
        attrMessageImprint = MessageImprint.getInstance(seq.getObjectAt(1));
    }

    public UnsignedAttrImprint(
    		DERObjectIdentifier attrType,
    		MessageImprint attrMessageImprint)
    {
        this.attrType = attrType;
        this.attrMessageImprint = attrMessageImprint;
    }

    public DERObjectIdentifier getAttrType()
    {
        return attrType;
    }

    public MessageImprint getAttrMessageImprint()
    {
        return attrMessageImprint;
    }

    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();

        v.add(attrType);
        v.add(attrMessageImprint);

        return new DERSequence(v);
    }
}
