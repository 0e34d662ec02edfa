package com.tordafen.lp7.test;

import static org.junit.Assert.assertTrue;

import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.junit.Test;

public class LP7DocumentTestRunTest {

	/** Runs as LP7DocumentTest.main does, from tordafen where fd.p12 and lpCertificate.p12 are. */
	@Test
	public void passesWithTheShippedPkcs12Files() {
		assertTrue(TestRunner.run(new TestSuite(LP7DocumentTest.class)).wasSuccessful());
	}
}
