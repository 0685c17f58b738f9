package com.landelor;

import java.util.Locale;

/**
 * The courses an edition can teach, each with the locale of its language.
 */
public enum Course {
	GERMAN_TEST(Locale.GERMAN);

	public final Locale locale;

	Course(Locale locale) {
		this.locale = locale;
	}
}
