/*
 * Wraps an optional UTF-8 string as an ASN.1 value whose encoding is just that string.
 */
package com.tordafen.lp7.cluster;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERUTF8String;

class SpecialMention extends ASN1Encodable {
	DERUTF8String value;

	public static SpecialMention getInstance(Object object) {
		// Null and existing instances pass through unchanged, a bare DERUTF8String is wrapped, and
		// any other type throws.
		if ((object == null) || (object instanceof SpecialMention))
			return (SpecialMention)object;
		if (object instanceof DERUTF8String)
			return new SpecialMention ((DERUTF8String)object);
		throw new IllegalArgumentException ("Unknown object in 'SpecialMention' factory : " + object.getClass().getName() + ".");
	}

	public SpecialMention (DERUTF8String value) {
		this.value = value;
	}

	public SpecialMention (String mention) {
		// A null mention leaves value null, so toASN1Object then returns null.
		value = null;
		if (mention != null)
			value = new DERUTF8String (mention);
	}

	public DERUTF8String getValue() {
		return value;
	}

	public DERObject toASN1Object () {
		return value;
	}
}
