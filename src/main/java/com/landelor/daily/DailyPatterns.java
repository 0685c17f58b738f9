package com.landelor.daily;

/**
 * Patterns of the daily word ids.
 */
public class DailyPatterns {
	/** Ids of the daily words: "daily_" and the day number, e.g. "daily_12". */
	public static final String DAILY_ID_PATTERN = "daily_[0-9]+";
}
