/*
 * Builds, once per process, the shared objects the screens and data classes use, and serves them
 * through AppContext and the base class's getters. ensureInitialized creates the settings first
 * and migrates them, then builds analytics, reporting, speech, the user database with its merger,
 * the store and purchase sync in the order each needs the others. The signed-in account's auth
 * token is fetched from the device's AccountManager and held under the instance lock. Editions
 * supply their language-specific behaviour through the abstract methods.
 */
package com.landelor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.SparseArray;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.landelor.database.ListMerger;
import com.landelor.database.MixpanelTracker;
import com.landelor.database.UserDataManager;
import com.landelor.database.UserDatabase;
import com.landelor.fluid.support.FluidProvider;
import com.landelor.service.PurchaseSync;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * The application of every edition: creates and joins what the app holds. An edition supplies its
 * language through the abstract methods.
 */
public abstract class LearnApplication extends UninitializeLearnApplication implements AppContext {
	/**
	 * Account type used both to fetch the signed-in account's token and to invalidate it.
	 */
	public static final String ACCOUNT_TYPE = "com.google";

	public Locale locale;
	public final HashMap<String, String> speakParams = new HashMap<String, String>();
	public UserSettings settings;
	public AnalyticsTracker analytics;
	public BackgroundExecutor executor;
	public Handler handler;
	public boolean signupDeferred;
	public Typeface buttonFont;
	public Accounts accounts;
	public TtsWrapper tts;
	public UserDatabase userDatabase;
	public UserDataManager userDataManager;
	private ListMerger listMerger;
	private LanguageConfig languageConfig;
	private Reporter reporter;
	private StoreService storeService;
	private PurchaseSync purchaseSync;
	private AccountToken accountToken;
	/**
	 * The screen in the foreground: BaseActivity sets it on resume and clears it on pause, so it
	 * is null between screens.
	 */
	private BaseActivity currentActivity;

	public abstract String getTargetLanguage();

	public abstract boolean useLiveDatabase();

	public abstract Course getDefaultCourse();

	public String getDatabaseName() {
		return "UserData";
	}

	public abstract boolean supportsAudio();

	public abstract String getLanguagePrefix();

	public abstract boolean isRtlLanguage();

	protected abstract void migratePreferences(int version, SharedPreferences.Editor editor);

	protected abstract FluidProvider createFluidProvider();

	public abstract int getNextMilestone(int numCompleted);

	public abstract Sharer.WordBadge getWordBadge(int numCompleted);

	public abstract SparseArray<String> getBadgeImageUrls();

	public abstract String getShareTitle(int wordsLearned);

	public abstract String getShareDescription();

	public abstract String getAppTag();

	public abstract String normalizeAccentsForDatabase(String s);

	public abstract int getLauncherIcon();

	@Override
	public void onCreate() {
		super.onCreate();
		ensureInitialized();
	}

	/**
	 * Later calls return at once because settings is already set; being synchronized, concurrent
	 * callers wait until the first call has finished.
	 */
	public synchronized void ensureInitialized() {
		if (settings != null) {
			return;
		}
		// Settings come first because most of what follows reads them; the base class's
		// userSettings gets the same object so getProfile returns it.
		settings = userSettings = new UserSettings(this);
		SharedPreferences.Editor editor = settings.prefs.edit();
		// The edition migrates preferences from the stored app version before anything else reads
		// them, and all its edits are applied together.
		migratePreferences(settings.getAppVersion(), editor);
		editor.apply();
		signupDeferred = settings.isSignUpDeferred();
		locale = getDefaultCourse().locale;
		languageConfig = new LanguageConfig(Locale.getDefault());
		handler = new Handler(Looper.getMainLooper());
		// The same executor is also published as the base class's workExecutor.
		executor = workExecutor = new BackgroundExecutor();
		buttonFont = Typeface.DEFAULT_BOLD;
		// Analytics is built before the reporter and the speech wrapper because both take it.
		analytics = new AnalyticsTracker(this, new Tracker("main-" + getAppTag()),
				new Tracker("secondary-" + getAppTag()), new MixpanelTracker(this, getAppTag()));
		reporter = new Reporter(analytics);
		accounts = new Accounts(settings);
		tts = new TtsWrapper(this, analytics);
		speechSettings = new SpeechSettings(settings, tts);
		userDatabase = new UserDatabase();
		// The database is initialized before the ListMerger is built on it and started.
		userDatabase.initialize(this);
		listMerger = new ListMerger(userDatabase);
		listMerger.start();
		storeService = new StoreService(this);
		purchaseSync = new PurchaseSync(settings);
		userDataManager = new UserDataManager(this);
		// The speech engine is started only in editions that support audio.
		if (supportsAudio()) {
			tts.init(false, null);
		}
		analytics.logAppCreated();
	}

	public BaseActivity getCurrentActivity() {
		return currentActivity;
	}

	void setCurrentActivity(BaseActivity activity) {
		currentActivity = activity;
	}

	/** Called when the device's default speech engine is new to the app. */
	public void onEngineChanged() {
		reporter.log("TTSWrapper", "Default engine " + tts.defaultEngine + " voice " + tts.voicePackage);
	}

	/** The intent that asks for the speech engine's data. */
	public Intent getVoiceIntent() {
		return new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
	}

	/** The key the billing service signs purchases with. */
	public String getPublicKey() {
		return getString(R.string.billing_public_key);
	}

	public PurchaseSync purchaseSync() {
		return purchaseSync;
	}

	public StoreService storeService() {
		return storeService;
	}

	/** The signed-in account's token, if one was fetched. */
	public synchronized AccountToken accountToken() {
		// Hands out the held token only while it belongs to the account now signed in, so a token
		// fetched for an earlier account gives null.
		return accountToken != null && accountToken.accountName.equals(accounts.getAccountName()) ? accountToken : null;
	}

	/**
	 * Fetches the signed-in account's token from the device's accounts; null when it can not be
	 * had now. invalidate drops the held token first.
	 */
	public synchronized AccountToken refreshAccountToken(boolean invalidate) throws AccountException {
		String name = accounts.getAccountName();
		if (name == null) {
			throw new AccountException("No account signed in");
		}
		AccountManager manager = AccountManager.get(this);
		// Invalidating the held token first makes AccountManager fetch a new one instead of
		// returning its cached token.
		if (invalidate && accountToken != null) {
			manager.invalidateAuthToken(ACCOUNT_TYPE, accountToken.token);
		}
		try {
			// This call blocks, so it must not run on the main thread; with the true flag it
			// returns null and posts a notification when the user must first grant access.
			String token = manager.blockingGetAuthToken(new Account(name, ACCOUNT_TYPE), "store", true);
			accountToken = token == null ? null : new AccountToken(name, token);
		} catch (IOException e) {
			accountToken = null;
		} catch (Exception e) {
			throw new AccountException(e.getMessage());
		}
		return accountToken;
	}

	/**
	 * Returns the same merger as getListMerger.
	 */
	@Override
	public ListMerger getWorkflow() {
		return listMerger;
	}

	@Override
	public UserDataManager getChatSettings() {
		return userDataManager;
	}

	@Override
	public UserSettings getSettings() {
		return settings;
	}

	/**
	 * The target locale and the locale below both come from the default course; the device's own
	 * locale is held in languageConfig.
	 */
	@Override
	public Locale getTargetLocale() {
		return locale;
	}

	@Override
	public Locale getLocale() {
		return locale;
	}

	@Override
	public ListMerger getListMerger() {
		return listMerger;
	}

	@Override
	public LanguageConfig getLanguageConfig() {
		return languageConfig;
	}

	@Override
	public String getBackendUrl() {
		return settings.getBackendUrl();
	}

	@Override
	public Reporter getReporter() {
		return reporter;
	}

	@Override
	public void showToast(final String message, final int duration) {
		// Posted to the main looper so callers on background threads, such as executor tasks, can
		// show toasts.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(LearnApplication.this, message, duration).show();
			}
		});
	}

	@Override
	public BackgroundExecutor getBackgroundExecutor() {
		return executor;
	}
}
