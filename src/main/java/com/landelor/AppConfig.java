package com.landelor;

import java.util.Locale;

/**
 * Build-wide settings. The edition's application class sets the language-specific ones in its
 * static block.
 */
public class AppConfig {
	public static boolean DEBUG = false;
	/** Whether the intro may send the user straight to sign-in (see PreSignInActivity). */
	public static boolean requireSignIn = false;
	/** The version of the UserDatabase schema; UserDatabase upgrades from 1, 2 and 3. */
	public static final int DB_VERSION = 4;
	/** Characters that separate the words of a phrase. */
	public static final String WORD_DELIMS = " \t\n\r\f,.;:!?\u00a1\u00bf\"()";

	public static boolean isTestDatabase;
	public static int minWordLength;
	public static boolean alternateModeEnabled;
	public static int minPhoneticLength;
	public static String hackyStatsAlarmLibrary;
	public static boolean setHackyStatsAlarmLibrary;
	public static boolean isPlusApp;
	public static boolean extendedModeEnabled;
	public static int minBrazilianLength;
	public static String googleTranslate;
	public static boolean useAppsflyer;
	public static String facebookAppId;
	public static int freeTranslatesPerDayRate;
	public static String trimEnds;
	public static boolean allowRtlVersion;
	public static Course[] learnDefaultCourses;
	public static Locale learnDefaultLocale;
	public static boolean learnDefaultLetterFilter;
	public static boolean learnUseNewLanguage;
	public static String customPrefix;
	public static String customSuffix;
	public static boolean legacyModeEnabled;
}
