package com.landelor;

/**
 * The account the learner signed in with, as the settings keep it.
 */
public class Accounts {
	private final UserSettings settings;

	public Accounts(UserSettings settings) {
		this.settings = settings;
	}

	public boolean isSignedIn() {
		return getAccountName() != null;
	}

	public String getAccountName() {
		return settings.getEmail();
	}
}
