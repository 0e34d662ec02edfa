package com.tordafen.lp7.cluster;

import java.security.cert.X509CertSelector;

/**
 * Identifies a signer certificate by issuer and serial number, or by subject key identifier.
 */
class LP7SignerId extends X509CertSelector {
}
