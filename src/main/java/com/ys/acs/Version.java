/*
 * Fixed version constants, which getVersionNumber joins with dots into "2.2.7"; the class cannot
 * be instantiated.
 */
package com.ys.acs;

public class Version {
	public static final int MAJOR_VERSION = 2;
	public static final int MINOR_VERSION = 2;
	public static final int REVISION_VERSION = 7;
	
	public static String getVersionNumber() {
		return MAJOR_VERSION + "." + MINOR_VERSION + "." + REVISION_VERSION;
	}

	private Version() {
	}
}
