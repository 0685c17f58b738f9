package com.landelor;

import android.app.Application;
import android.os.Looper;

import com.landelor.database.ListMerger;
import com.landelor.database.UserDataManager;

/**
 * The parts of the application that analytics reads, available before the rest is set up.
 */
public abstract class UninitializeLearnApplication extends Application {
	/** An auth token of the signed-in account. */
	public static class AccountToken {
		public final String accountName;
		public final String token;

		public AccountToken(String accountName, String token) {
			this.accountName = accountName;
			this.token = token;
		}
	}

	public BackgroundExecutor workExecutor;
	public UserSettings userSettings;
	public SpeechSettings speechSettings;

	public Thread getMainThread() {
		return Looper.getMainLooper().getThread();
	}

	public abstract ListMerger getWorkflow();

	public UserSettings getProfile() {
		return userSettings;
	}

	public abstract UserDataManager getChatSettings();
}
