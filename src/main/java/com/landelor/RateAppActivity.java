package com.landelor;

/**
 * The rating prompt; only its record of a rating is part of this program.
 */
public class RateAppActivity {
	public static void markAlreadyRated(LearnApplication app) {
		app.settings.setAlreadyRated();
	}
}
