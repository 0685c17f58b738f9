package com.landelor;

import android.util.Log;

/**
 * Reports errors and events of the app's internals to the log and to analytics.
 */
public class Reporter {
	/** The log of the running session. */
	public static class Session {
		public final StringBuffer log = new StringBuffer();
	}

	public final Session session = new Session();
	private final AnalyticsTracker analytics;

	public Reporter(AnalyticsTracker analytics) {
		this.analytics = analytics;
	}

	public void log(String tag, String message) {
		Log.i(tag, message);
		session.log.append(tag).append(": ").append(message).append('\n');
	}

	public void logEvent(String category, String message) {
		log(category, message);
		analytics.logErrorMessage(category, message);
	}

	public void reportException(Throwable t, String message) {
		Log.e("Reporter", message, t);
		analytics.logException(t, message);
	}
}
