/*
 * Runs the LP7 example's main with standard output captured and checks that it prints a
 * three-level signature tree, every signature by the same signer, with each nested level indented
 * two more spaces.
 */
package com.tordafen.lp7.example;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LP7ExampleTest {

	@Test
	public void printsTheSignatureTreeItMade() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			LP7Example.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String printed = buffer.toString();
		assertTrue(printed, printed.contains("Appellation signature 0 by CN=Example Signer\n"
				+ "  Original signature 1 by CN=Example Signer\n"
				+ "    Countersignature 2 by CN=Example Signer"));
	}
}
