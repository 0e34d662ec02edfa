package com.tordafen.lp7;

/**
 * <p>
 * This interface is used to specify the tordafen7 version.
 */
public interface LP7Version
{
	/**
	 * The current version is 1.6
	 */
	public static final int MAJOR_VERSION = 1;
	/**
	 * With MAJOR_VERSION this gives version 1.6.
	 */
	public static final int MINOR_VERSION = 6;
}
