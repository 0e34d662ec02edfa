/*
 * Holds the fields of a TransactionTokenInfo ASN.1 value and converts them to and from DER. An
 * instance comes either from getInstance, which takes an existing instance, a parsed sequence or
 * an octet string of DER bytes, or from the field constructor, which fixes the version at 1.
 * toASN1Object writes the fields back in declared order and leaves out each optional field that is
 * null. It uses the same tag numbers and explicit or implicit tagging that the sequence
 * constructor reads, so its output can be parsed back.
 */
package com.tordafen.lp7.cluster;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Extensions;

/**
 * Implements the TransactionTokenInfo structure.
 * <p/>
 * <pre>
 * TransactionTokenInfo ::= SEQUENCE  {
 *  version                  	INTEGER,
 *  taPolicyId         			OBJECT IDENTIFIER,
 *  signatureImprint            MessageImprint, // Signature Value Imprint
 *  serialNumber                INTEGER,
 *  nonce                    	INTEGER OPTIONAL,
 *  unsignedAttrsImprints		[0] EXPLICIT SET OPTIONAL,
 *  ta    						[1] EXPLICIT GeneralName OPTIONAL, // Transaction Authority
 *  extensions      			[2] IMPLICIT Extensions OPTIONAL
 * }
 * </pre>
 */
class TransactionTokenInfo extends ASN1Encodable
{
    private DERInteger version; /* version number, set to 1 on creation */
    private DERObjectIdentifier taPolicyId;

    private MessageImprint signatureImprint; /* message imprint of a signature value */
    private DERInteger serialNumber;

    /**
     * Optional, and the only untagged field after serialNumber, so the parser finds it by its
     * INTEGER type rather than by position.
     */
    private DERInteger nonce;

    /**
     * These three optional fields are null when absent and travel under context tags 0 and 1, both
     * explicit, and 2, implicit.
     */
    private ASN1Set unsignedAttrsImprints;
    private GeneralName ta; /* Transaction Authority */
    private X509Extensions extensions;

    /**
     * Null comes back as null and an existing instance as itself. An octet string is read as one
     * DER object and sent back through this method, so its content must decode to a sequence. A
     * read failure or any other argument type ends in IllegalArgumentException.
     */
    public static TransactionTokenInfo getInstance(Object o)
    {
        if (o == null || o instanceof TransactionTokenInfo) {
            return (TransactionTokenInfo) o;
        }

        if (o instanceof ASN1Sequence) {
            return new TransactionTokenInfo((ASN1Sequence)o);
        }

        if (o instanceof ASN1OctetString) {
            ByteArrayInputStream bIn = new ByteArrayInputStream(((ASN1OctetString)o).getOctets());

            try {
                return getInstance(new ASN1InputStream(bIn).readObject());
            }
            catch (IOException ioEx) {
                throw new IllegalArgumentException("Bad object format in 'TransactionTokenInfo' factory.");
            }
        }

        throw new IllegalArgumentException("Unknown object in 'TransactionTokenInfo' factory : " + o.getClass().getName() + ".");
    }

    public TransactionTokenInfo(
            ASN1Sequence seq)
    {
        // The four mandatory fields are taken by position, so the sequence must start with them in
        // declared order; with fewer than four elements the enumeration fails.
        Enumeration e = seq.getObjects();

        // The version is kept as read, whereas the field constructor always sets it to 1.
        this.version = DERInteger.getInstance(e.nextElement());
        this.taPolicyId = DERObjectIdentifier.getInstance(e.nextElement());
        this.signatureImprint = MessageImprint.getInstance(e.nextElement());
        this.serialNumber = DERInteger.getInstance(e.nextElement());

        // Optional elements are recognised by kind: tags 0 to 2 select a field, other tag numbers
        // are rejected, an untagged INTEGER becomes the nonce, and anything else is skipped.
        while (e.hasMoreElements()) {
            DERObject o = (DERObject)e.nextElement();

            if (o instanceof ASN1TaggedObject) {
                DERTaggedObject tagged = (DERTaggedObject)o;

                switch (tagged.getTagNo()) {
                    case 0:
                        unsignedAttrsImprints = ASN1Set.getInstance(tagged, true);
                        break;
                    case 1:
                        ta = GeneralName.getInstance(tagged, true);
                        break;
                    case 2:
                        // Tag 2 is implicit, so the tagged object itself stands for the Extensions
                        // sequence, as toASN1Object writes it.
                        extensions = X509Extensions.getInstance(tagged, false);
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown tag value " + tagged.getTagNo());
                }
            }
            else if (o instanceof DERInteger) {
                nonce = DERInteger.getInstance(o);
            }
        }
    }

    /**
     * Optional arguments may be null and are then left out on encoding; the mandatory ones are
     * stored unchecked.
     */
    public TransactionTokenInfo(
            DERObjectIdentifier taPolicyId,
            MessageImprint signatureImprint,
            DERInteger serialNumber,
            DERInteger nonce,
            ASN1Set unsignedAttrsImprints,
            GeneralName ta,
            X509Extensions extensions)
    {
        this.version = new DERInteger(1);
        this.taPolicyId = taPolicyId;
        this.signatureImprint = signatureImprint;
        this.serialNumber = serialNumber;
        this.nonce = nonce;
        this.unsignedAttrsImprints = unsignedAttrsImprints;
        this.ta = ta;
        this.extensions = extensions;
    }

    public MessageImprint getSignatureImprint()
    {
        return this.signatureImprint;
    }

    public DERObjectIdentifier getPolicy()
    {
        return this.taPolicyId;
    }

    public DERInteger getSerialNumber()
    {
        return this.serialNumber;
    }

    public DERInteger getNonce()
    {
        return this.nonce;
    }

    public ASN1Set getUnsignedAttrsImprints()
    {
        return this.unsignedAttrsImprints;
    }

    public GeneralName getTransactionAuthority()
    {
        return this.ta;
    }

    public X509Extensions getExtensions()
    {
        return this.extensions;
    }

    /**
     * Present optional fields follow in tag order, whatever order they were parsed in. With only
     * nonce and ta set, the output has six elements: version, policy, imprint, serial, nonce, [1]
     * ta.
     */
    public DERObject toASN1Object()
    {
        DEREncodableVector v = new DEREncodableVector();

        v.add(this.version);
        v.add(this.taPolicyId);
        v.add(this.signatureImprint);
        v.add(this.serialNumber);

        if (this.nonce != null) {
            v.add(this.nonce);
        }

        if (this.unsignedAttrsImprints != null) {
            v.add(new DERTaggedObject(true, 0, this.unsignedAttrsImprints));
        }
        if (this.ta != null) {
            v.add(new DERTaggedObject(true, 1, this.ta));
        }

        if (this.extensions != null) {
            v.add(new DERTaggedObject(false, 2, this.extensions));
        }

        return new DERSequence(v);
    }
}
