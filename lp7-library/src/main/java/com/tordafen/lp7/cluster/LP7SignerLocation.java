/*
 * Wraps a Bouncy Castle SignerLocation for the ES signer-location attribute, built either around
 * an existing instance or from plain strings. The string constructor turns each non-empty value
 * into a UTF-8 ASN.1 string. The getters read the values back from that one wrapped object,
 * returning null where a part is absent.
 */
package com.tordafen.lp7.cluster;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.esf.SignerLocation;

/**
 * Wrapper class for {@link SignerLocation}.
 */
public class LP7SignerLocation {

    /**
     * Single source of truth for every getter; set once by either constructor and handed out as-is
     * by toSignerLocation.
     */
    private SignerLocation signerLocation;

    /**
     * Package-private path for wrapping a SignerLocation that was already parsed, keeping the
     * given reference rather than building a new one.
     */
    LP7SignerLocation(final SignerLocation aSignerLocation) {
        this.signerLocation = aSignerLocation;

    }

    /**
     * Creates an signer location object with information about the signer's location.
     * All parameters are optional.
     * @param aCountryName Country of signer.
     * @param aLocalityName Locality of signer.
     * @param aPostalAddress Postal address. 
     * @throws IllegalArgumentException
     */
    public LP7SignerLocation(final String aCountryName, final String aLocalityName, final String[] aPostalAddress)
        throws IllegalArgumentException
    {
        // Each part stays null unless its input is present, so the resulting SignerLocation leaves
        // that optional field out entirely.
        DERUTF8String countryName = null;
        DERUTF8String localityName = null;
        DERSequence postalAddresses = null;

        // An empty string counts as absent, just like null: "" yields no countryName at all.
        if (aCountryName != null && aCountryName.length() > 0) {
            countryName = new DERUTF8String(aCountryName);
        }

        if (aLocalityName != null && aLocalityName.length() > 0) {
            localityName = new DERUTF8String(aLocalityName);
        }

        // Null entries are skipped, so {"Main St", null, "Town"} gives a two-element sequence. An
        // array holding only nulls still yields an empty sequence rather than no address.
        if (aPostalAddress != null && aPostalAddress.length > 0) {
            ASN1EncodableVector vec = new ASN1EncodableVector();
            for (int i = 0; i < aPostalAddress.length; i ++) {
                if (aPostalAddress[i] != null) {
                    vec.add(new DERUTF8String(aPostalAddress[i]));
                }
            }

            postalAddresses = new DERSequence(vec);
        }

        this.signerLocation = new SignerLocation(countryName, localityName, postalAddresses);

    }

    /**
     * Gets country of signer. Can be null.
     */
    public String getCountryName() {
        if (this.signerLocation.getCountryName() == null) {
            return null;
        }

        return this.signerLocation.getCountryName().getString();
    }

    /**
     * Gets locality of signer. Can be null.
     */
    public String getLocalityName() {
        if (this.signerLocation.getLocalityName() == null) {
            return null;
        }

        return this.signerLocation.getLocalityName().getString();
    }

    /**
     * Gets postal address of signer. Can be null.
     */
    public String[] getPostalAddress() {
        String[] retVal = null;

        // No address and an address sequence of size zero both come back as null, because retVal
        // stays null when nbAddresses is 0.
        if (this.signerLocation.getPostalAddress() == null) {
            return null;
        }

        int nbAddresses = this.signerLocation.getPostalAddress().size();
        if (nbAddresses > 0) {
            retVal = new String[nbAddresses];
            for (int i = 0; i < nbAddresses; i++) {
                // A null element leaves the matching slot of the result null, so the array keeps
                // the sequence's length and order.
                DEREncodable oneAddress = this.signerLocation.getPostalAddress().getObjectAt(i);
                if (oneAddress != null) {
                    retVal[i] = ((DERUTF8String) oneAddress).getString();
                }
            }
        }
        
        return retVal;
    }

    /**
     * Returns the wrapped instance itself, for package code that embeds it in signed attributes.
     */
    SignerLocation toSignerLocation() {
        return this.signerLocation;
    }
}
