/*
 * Declares two integer constants, a major value of 1 and a minor value of 5.
 */
package com.tordafen.lp7;

/**
 * Interface fields are implicitly public, static and final, so implementers share these constants.
 */
public interface LP7Version {
	
	public int MAJOR_VERSION = 1;
	
	public int MINOR_VERSION = 5;
}
