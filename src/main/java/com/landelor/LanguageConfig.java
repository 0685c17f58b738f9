package com.landelor;

import java.util.Locale;

/**
 * The languages of an edition beside the one it teaches.
 */
public class LanguageConfig {
	/** The language the app is shown in. */
	public final Locale displayLocale;

	public LanguageConfig(Locale displayLocale) {
		this.displayLocale = displayLocale;
	}
}
