package com.landelor.fluid;

/**
 * The settings screen; only its debug flag is part of this program.
 */
public class SettingsActivity {
	/** Debug builds consume every owned purchase on the next store refresh while this is set. */
	public static boolean consumePending = false;
}
