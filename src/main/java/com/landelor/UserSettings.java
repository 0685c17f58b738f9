/*
 * Wraps the private "settings" SharedPreferences with typed getters and setters, each using a
 * fixed key and a default for when the key is absent. Setters write with apply, so they return at
 * once and the write is saved later. The install's log id and each experiment's variant are
 * created on their first read and kept from then on.
 */
package com.landelor;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The learner's settings and progress markers, kept in SharedPreferences.
 */
public class UserSettings {
	public final SharedPreferences prefs;

	public UserSettings(Context context) {
		prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	/** The signed-in account, or null. */
	public String getEmail() {
		// Null when no account is signed in; Accounts reads null as signed out.
		return prefs.getString("email", null);
	}

	public void setEmail(String email) {
		prefs.edit().putString("email", email).apply();
	}

	/** A lasting id of this install. */
	public synchronized String getLogId() {
		// Synchronized so that concurrent first reads on this object agree on one UUID; once
		// stored, the same id is returned on every later call.
		String logId = prefs.getString("log_id", null);
		if (logId == null) {
			logId = UUID.randomUUID().toString();
			prefs.edit().putString("log_id", logId).apply();
		}
		return logId;
	}

	public String getUserId() {
		return getLogId();
	}

	/** The URL of the backend (user service and store); empty for the services' own. */
	public String getBackendUrl() {
		// Defaults to an empty string rather than null, so callers can test isEmpty to pick the
		// services' own URL.
		return prefs.getString("backend_url", "");
	}

	public long getLastSyncTime() {
		return prefs.getLong("last_sync_time", 0);
	}

	public void setLastSyncTime(long time) {
		prefs.edit().putLong("last_sync_time", time).apply();
	}

	public long getLastBackupDate() {
		return prefs.getLong("last_backup_date", 0);
	}

	public void setLastBackupDate(long date) {
		prefs.edit().putLong("last_backup_date", date).apply();
	}

	public int getCurrentUnit() {
		// Defaults to 1 when no unit is stored, as does the lesson below.
		return prefs.getInt("current_unit", 1);
	}

	public int getCurrentLesson() {
		return prefs.getInt("current_lesson", 1);
	}

	public int getAppVersion() {
		return prefs.getInt("app_version", 1);
	}

	public int getDailyWordDayNum() {
		return prefs.getInt("daily_word_day_num", 0);
	}

	public boolean isDailyWordEnabled() {
		return prefs.getBoolean("daily_word_enabled", true);
	}

	public boolean isMusicOn() {
		return prefs.getBoolean("music_on", true);
	}

	public String getInstallInfo() {
		return prefs.getString("install_info", "");
	}

	public int getTimesPlayed(int level) {
		// One key per level: level 3 reads "times_played_3", and a level never played gives 0.
		return prefs.getInt("times_played_" + level, 0);
	}

	public int getLowScore() {
		return prefs.getInt("low_score", 0);
	}

	public UserSettings getExperiments() {
		// Experiments read the same preferences, so this object serves as its own experiments.
		return this;
	}

	/**
	 * The user's lasting variant of an experiment: 1 for about the given fraction of users, else 0.
	 */
	public synchronized int getVariant(String experiment, float fraction) {
		String key = "experiment_" + experiment;
		// The variant is drawn once per experiment and stored, so the user keeps it; a fraction of
		// 0.2 puts about one user in five in variant 1, and since Math.random is below 1, a
		// fraction of 1 or more always gives 1.
		if (!prefs.contains(key)) {
			prefs.edit().putInt(key, Math.random() < fraction ? 1 : 0).apply();
		}
		return prefs.getInt(key, 0);
	}

	public boolean isSignUpDeferred() {
		return prefs.getBoolean("sign_up_deferred", false);
	}

	public void setSignUpDeferred(boolean deferred) {
		prefs.edit().putBoolean("sign_up_deferred", deferred).apply();
	}

	public void setHasAccount(boolean hasAccount) {
		prefs.edit().putBoolean("has_account", hasAccount).apply();
	}

	public boolean shouldShowHintTip() {
		return !prefs.getBoolean("hint_tip_shown", false);
	}

	public void markHintTipShown() {
		prefs.edit().putBoolean("hint_tip_shown", true).apply();
	}

	public void setAlreadyRated() {
		prefs.edit().putBoolean("already_rated", true).apply();
	}

	public Set<String> getStringSet(String key) {
		// Copied into a new HashSet because the set SharedPreferences returns must not be
		// modified; callers may change the copy.
		return new HashSet<String>(prefs.getStringSet(key, new HashSet<String>()));
	}

	public void putStringSet(String key, Set<String> values) {
		prefs.edit().putStringSet(key, values).apply();
	}
}
