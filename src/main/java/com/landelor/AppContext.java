package com.landelor;

import com.landelor.database.ListMerger;

import java.io.File;
import java.util.Locale;

/**
 * What the data classes need of the application.
 */
public interface AppContext {
	UserSettings getSettings();

	Locale getTargetLocale();

	Locale getLocale();

	ListMerger getListMerger();

	LanguageConfig getLanguageConfig();

	/** The URL of the backend, a setting; empty for the services' own. */
	String getBackendUrl();

	Reporter getReporter();

	String getString(int resId);

	void showToast(String message, int duration);

	BackgroundExecutor getBackgroundExecutor();

	File getDir(String name, int mode);

	BaseActivity getCurrentActivity();
}
