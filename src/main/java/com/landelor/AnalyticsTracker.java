/*
 * Fans app events out to two Google Analytics trackers, Firebase Analytics and Mixpanel, turning
 * each log call into category/action/label/value hits, Firebase bundles or raw Mixpanel lines.
 * Event methods pick their destinations through shared helpers: trackEvent (main tracker plus
 * Mixpanel), trackSecondaryEvent (second tracker only), sendFirebaseEvent and logRawEvent. Screen
 * views, transactions and exceptions build Google Analytics hits directly. Custom dimensions set
 * by the user-property methods are only queued in pendingDimensions and reach the trackers with
 * the next screen view sent by sendScreen, which drains the queue. The trackers and Mixpanel are
 * dereferenced without null checks on every sending path.
 */
package com.landelor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.landelor.database.BuilderTimePair;
import com.landelor.database.ListMerger;
import com.landelor.database.MixpanelTracker;
import com.landelor.p2p.P2PChatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wrapper to log events and screen-touch to analytics
 * Tracks
 * Screens seen
 * Clicks per source, per item
 * Time taken for each category per level
 * Exceptions and error
 * <p/>
 * This class provides a thin abstraction on concrete Analytics services:
 * two Google Analytics trackers, Firebase Analytics and Mixpanel.
 */
public class AnalyticsTracker {

	/**
	 * Main Google Analytics tracker; receives trackEvent hits, timings, exceptions, warnings,
	 * screen views and transactions.
	 */
	private final Tracker appTracker;
	/**
	 * Second tracker; besides screen views and transactions it only gets events sent through
	 * trackSecondaryEvent.
	 */
	private final Tracker secondaryTracker;
    private final UninitializeLearnApplication application;
	public final MixpanelTracker mixpanel;
	private final FirebaseAnalytics firebaseAnalytics;

	/**
	 * Queue of (dimension index, value) pairs waiting for the next screen view; drained under a
	 * lock on the list itself.
	 */
	private List<BuilderTimePair<Integer, String>> pendingDimensions = new ArrayList<BuilderTimePair<Integer, String>>();

	/**
	 * Leaves every collaborator null; it can only be called from inside this class.
	 */
	private AnalyticsTracker() {
		appTracker = null;
		secondaryTracker = null;
		application = null;
		mixpanel = null;
		firebaseAnalytics = null;
	}

	public AnalyticsTracker(UninitializeLearnApplication application, Tracker appTracker, Tracker secondaryTracker, MixpanelTracker mixpanel) {
		this.appTracker = appTracker;
		this.secondaryTracker = secondaryTracker;
		this.application = application;
		this.mixpanel = mixpanel;
		firebaseAnalytics = FirebaseAnalytics.getInstance(application);
		// Both trackers get enableExceptionReporting(true) only when appTracker is non-null. secondaryTracker is not
		// checked on its own, so a non-null appTracker requires a non-null secondaryTracker.
		if (appTracker != null) {
			appTracker.enableExceptionReporting(true);
			secondaryTracker.enableExceptionReporting(true);
		}
	}

	/**
	 * Sets the screen name on both trackers, sends one screen-view hit carrying every queued
	 * dimension to both, then records the screen name in Mixpanel.
	 */
	protected void sendScreen(String screen) {
		appTracker.setScreenName(screen);
		secondaryTracker.setScreenName(screen);
		HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
		// The size check is made outside the lock, so the lock is only taken when something is
		// queued.
		if (pendingDimensions.size() > 0) {
			synchronized (pendingDimensions) {
				// Walking backwards lets remove(i) run without shifting unvisited entries; with
				// three queued pairs it removes index 2, then 1, then 0. If one dimension index
				// was queued twice, the older value is set last and is the one sent.
				for (int i = pendingDimensions.size() - 1; i >= 0; --i) {
					final BuilderTimePair<Integer, String> pair = pendingDimensions.remove(i);
					builder.setCustomDimension(pair.first, pair.second);
				}
			}
		}

		// One built map is sent to both trackers, so both get the same dimensions.
		final Map<String, String> data = builder.build();
		appTracker.send(data);
		secondaryTracker.send(data);

		mixpanel.track(screen);
	}

	/**
	 * Also logs a Firebase event named after the label; for a label "open" the event becomes
	 * SERVER_NOTIFICATION_OPEN after upper-casing.
	 */
	public void logServerNotification(String label, String value, int count) {
		trackEvent("SERVER_NOTIFICATION", label, value, count);
		logEventWithValues("SERVER_NOTIFICATION_"+label, "notificationId", value);
	}

	public void logPurchase(String source, String id, int count) {
		logEventWithValues("PURCHASE_"+source, "ID", id);
		trackEvent("Purchase", source, id, count);
	}

	public void logChatPerformance(String action, String eventName, int value) {
		trackEvent(action, "CHAT_PERFORMANCE", eventName, value);
	}

	/**
	 * Firebase event with one integer parameter under key; a null value leaves the bundle empty.
	 */
	private void logEvent(String eventName, String key, Integer value) {
		sendFirebaseEvent(eventName, null, null, key, value);
	}

	/**
	 * Same as logEvent with the key fixed to "score"; callers passing null send an event with no
	 * parameters.
	 */
	private void logScore(String eventName, Integer value) {
		sendFirebaseEvent(eventName, null, null, "score", value);
	}

	/**
	 * Firebase event with one string parameter.
	 */
	private void logEventWithValues(String eventName, String key, String value) {
		sendFirebaseEvent(eventName, key, value, null, null);
	}

	/**
	 * Builds the Firebase bundle from up to three sources: one string pair (key must be non-null),
	 * one integer pair (both valueKey and numValue must be non-null), and any number of trailing
	 * name/value strings.
	 */
	private void sendFirebaseEvent(String eventName, String key, String value, String valueKey, Integer numValue, String... valueTexts) {
		final Bundle bundle = new Bundle();
		if (key != null) {
			bundle.putString(key, value);
		}
		if (numValue != null && valueKey != null) {
			bundle.putInt(valueKey, numValue);
		}
		if (valueTexts != null && valueTexts.length > 0) {
			// Trailing strings are read as name, value pairs; an odd last element has no partner
			// and is ignored. For ("item_name", id) the loop runs once at i = 0 and stops at i =
			// 2.
			for (int i = 0; i + 1 < valueTexts.length; i += 2) {
				bundle.putString(valueTexts[i], valueTexts[i + 1]);
			}
		}
		// Names are upper-cased before sending, so "ecommerce_purchase" is logged as
		// ECOMMERCE_PURCHASE.
		firebaseAnalytics.logEvent(eventName.toUpperCase(), bundle);
	}

	/**
	 * Sends to the main tracker and Mixpanel only; callers that also want the second tracker call
	 * trackSecondaryEvent as well.
	 */
	private void trackEvent(String category, String action, String eventName, int value) {
		appTracker.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(eventName)
				.setValue(value)
				.build());

		mixpanel.trackEvent(category, action, eventName, value);
	}

	/**
	 * Second-tracker counterpart of trackEvent, without Mixpanel.
	 */
	private void trackSecondaryEvent(String category, String action, String eventName, int value) {
		secondaryTracker.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(eventName)
				.setValue(value)
				.build());
	}

	/**
	 * Goes to Mixpanel and Firebase only; Google Analytics sees such values through queued
	 * dimensions instead.
	 */
	protected void setUserProperty(String name, String value) {
		mixpanel.track(name, value);
		firebaseAnalytics.setUserProperty(name, value);
	}

	public void logTiming(final String category, final long interval, final String name, final String label) {
		final Map<String, String> timing = new HitBuilders.TimingBuilder()
				.setCategory(category)
				.setLabel(label)
				.setValue(interval)
				.setVariable(name)
				.build();

		// On the main thread the hit is sent in place; from any other thread it is handed to the
		// application's work executor, and the timing map is built first so both paths send the
		// same data.
		if (Thread.currentThread() == application.getMainThread()) {
			appTracker.send(timing);
		} else {
			application.workExecutor.execute(new Runnable() {
				@Override
				public void run() {
					appTracker.send(timing);
				}
			});
		}

		// The long interval is narrowed to int for Mixpanel, which keeps only its low 32 bits when
		// it exceeds Integer.MAX_VALUE.
		mixpanel.trackEvent("TIME:" + category, name, label, (int) interval);
	}

	public void logAnswer(String word, int levelProgress, int quality) {
		// The Firebase label joins word and quality, for example "cat_3", and the numeric "Score"
		// is the current workflow status rather than the quality.
		sendFirebaseEvent("ANSWER", "question_option", word + "_" + quality, "Score", application.getWorkflow().getStatus());
		mixpanel.trackEvent("ANSWER", Integer.toString(levelProgress), word, quality);
	}

	public void logBack(String screen){
		mixpanel.trackEvent("BACK", "Click", screen, 1);
	}

	public void logSrResult(String word, String srResult){
		mixpanel.trackEvent("SR_RESULT", word, srResult, 1);
	}

	public void logRatingNow(String category, int position, int numRatings) {
		// Writes a tab-separated raw Mixpanel line with the rating count in the action, then a
		// normal event carrying the count as its value; the low score is read from user settings
		// at call time.
		logRawEvent(category, "RATING_NOW:" + numRatings, Integer.toString(position) + " LOW SCORE:" + application.userSettings.getLowScore());
		trackEvent(category, "RATING_NOW", Integer.toString(position) + " LOW SCORE:" + application.userSettings.getLowScore(), numRatings);
	}

	public void logRateLater(String category, int position, int numRatings) {
		// Same pair of records as logRatingNow with the RATE_LATER action.
		logRawEvent(category, "RATE_LATER:" + numRatings, Integer.toString(position) + " LOW SCORE:" + application.userSettings.getLowScore());
		trackEvent(category, "RATE_LATER", Integer.toString(position) + " LOW SCORE:" + application.userSettings.getLowScore(), numRatings);
	}

	public void logLevelTaskCrossed(String category, int levelTask, int originalPosition) {
		trackEvent(category, "LEVEL_TASK_CROSSED", Integer.toString(levelTask), originalPosition);
		// The Firebase TASK_ID parameter holds the category, while the Google Analytics label
		// holds the task number.
		logEventWithValues("LEVEL_TASK_CROSSED", "TASK_ID", category);
		logRawEvent(category, "LEVEL_TASK_CROSSED", "" + originalPosition);
	}

	public void logLowScore(String category, int position) {
		// The list position is sent as the Firebase score.
		logScore("LOW_SCORE", position);
		trackEvent(category, "LOW_SCORE", "SHOWN", position);
	}

	public void logLowScoreReview(String category, int position) {
		// A null score adds no parameter to the Firebase event.
		logScore("LOW_SCORE_REVIEW", null);
		trackEvent(category, "LOW_SCORE", "REVIEW", position);
	}

	public void logLowScoreTask(String category, int taskStart, int taskEnd, int position) {
		logScore("LOW_SCORE_TASK", null);
		trackEvent(category, "LOW_SCORE", "TASK: " + taskStart + ":" + taskEnd, position);
	}

	public void logTaskTimeTaken(String category, long minutesTaken, int position) {
		trackEvent(category, "TASK_CROSSED_TIME_TAKEN", Long.toString(minutesTaken), position);
		// Sent to both trackers; the minutes become the label text and the position the value.
		trackSecondaryEvent(category, "TASK_CROSSED_TIME_TAKEN", Long.toString(minutesTaken), position);
	}

	public void logClick(ClickSource source, String controlName) {
		// The enum constant name becomes the category, for example ICON.
		trackEvent(source.name(), "Click", controlName, 1);
	}

	public void logScreen(String screenName) {
		sendScreen(screenName);
	}

	/**
	 * Logs an exception
	 */
	public void logException(Throwable t, String message) {
		// Location is the top stack frame as text, or stays empty when the throwable carries no
		// frames.
		String location = "";
		StackTraceElement[] arr = t.getStackTrace();
		if (arr != null && arr.length > 0) {
			location = arr[0].toString();
		}

		if (AppConfig.DEBUG) Log.e("AnalyticsTracker", message, t);

		// Description joins the throwable, the message and the location, and the hit is always
		// marked non-fatal.
		appTracker.send(new HitBuilders.ExceptionBuilder()
				.setDescription(t.toString() + " " + message + " @ " + location)
				.setFatal(false)
				.build());

		mixpanel.trackEvent("EXCEPTION", message, t.toString(), 1);
	}

	public void logExiting(String category, String exitFrom, int duration) {
		trackEvent(category, "EXITING", exitFrom, duration);

		// After the normal event, a raw EXITING line is written and Mixpanel is flagged as
		// exiting.
		mixpanel.api.logRaw("EXITING");
		mixpanel.api.setExiting(true);
	}

	public String deviceInfo() {
		// Format is MANUFACTURER:BRAND(PRODUCT)MODEL with no separator before the model.
		String device = Build.MANUFACTURER + ":" + Build.BRAND + "(" + Build.PRODUCT + ")" + Build.MODEL;
		return device;
	}

	public void logTtsMissing() {
		trackEvent("TTS_MISSING", "TTS_MISSING", deviceInfo(), 1);
	}

	public void logTtsError(int errorCode) {
		trackEvent("TTS_ERROR", "ERROR code:" + errorCode, deviceInfo(), 1);
	}

	public void logTtsLanguageNotFound(int errorCode) {
		trackEvent("TTS_ERROR", "LANGUAGE_NOT_FOUND code:" + errorCode, deviceInfo(), 1);
	}

	public void logTtsNotFound() {
		trackEvent("TTS_MISSING", "NOT_FOUND", deviceInfo(), 1);
	}

	public void logPerformance(String category, String label, int value) {
		trackEvent(category, "PERFORMANCE", label, value);
	}

	public void logPurchasedUser() {
		final String userId = application.getProfile().getUserId();
		// The user id is queued as dimension 7 and, through setUserProperty, also sent to Mixpanel
		// and Firebase.
		addPendingDimension(7, userId);
		setUserProperty("Purchased", userId);
	}

	public void logInstall(Map<String, Integer> valueMap) {
		// The map's toString form, such as {a=1, b=2}, is used as dimension, event label and
		// Firebase property alike.
		final String value = valueMap.toString();
		addPendingDimension(8, value);
		trackEvent("Install", "SET", value, 1);
		firebaseAnalytics.setUserProperty("Installed", value);
	}

	public void logUserCreated() {
		logScreen("USER_CREATED");
		// Records a screen view, which also drains queued dimensions, then a Firebase event
		// without a score.
		logScore("USER_CREATED", null);
	}

	public void logAppCreated() {
		logScreen("APP_CREATED");
		logScore("APP_CREATED", null);
	}

	public void logWorkflowShown() {
		logScreen("WorkFlow");

		final ListMerger workflow = application.getWorkflow();
		// When no workflow exists the Firebase event carries no score.
		logScore("WORKFLOW_SHOWN", workflow == null ? null : workflow.getStatus());
	}

	public void logDailyWordsSetting(boolean isOn) {
		trackEvent("DAILY_WORDS", "SET", "Settings " + isOn, 1);
	}

	public void logSoundSetting(boolean isOn) {
		trackEvent("SOUND", "SET", "Settings " + isOn, 1);
	}

	public void logWorkflowSetting(boolean isOn) {
		// Shares the DAILY_WORDS category with logDailyWordsSetting; only the "Workflow" label
		// prefix tells them apart.
		trackEvent("DAILY_WORDS", "SET", "Workflow " + isOn, 1);
	}

	public void logDailyWordsPrompt(int experienceLevel) {
		trackEvent("DAILY_WORDS", "PROMPT", "EXP LEVEL " + experienceLevel, 1);
	}


	public void logDailyWordsFired(int day) {
		trackEvent("DAILY_WORDS", "FIRED", "DAY " + day, 1);
		// The day goes into the Google Analytics label as text and into Firebase as an integer DAY
		// parameter.
		logEvent("DAILY_WORDS_FIRED", "DAY", day);
	}


	public void logDailyWordsSeen(int day) {
		trackEvent("DAILY_WORDS", "SEEN", "DAY " + day, 1);
		logEvent("DAILY_WORDS_SEEN", "DAY", day);
	}

	public void logDailyWordsDismissed(int day) {
		trackEvent("DAILY_WORDS", "DISMISSED", "DAY " + day, 1);
		logEvent("DAILY_WORDS_DISMISSED", "DAY", day);
	}

	public void logSurveyShown(String category) {
		trackEvent(category, "SURVEY", "SHOWN", 0);
	}

	public void logSurvey(String category, String name, int count) {
		trackEvent(category, "SURVEY", name, count);
	}

	public void logExperiment(String experimentName) {
		// Queued for the next screen view, sent as an event, and set as a Firebase user property.
		addPendingDimension(9, experimentName);
		trackEvent("EXPERIMENT", "SET", experimentName, 0);
		firebaseAnalytics.setUserProperty("Experiment", experimentName);
	}

	public void logProficiency(int level) {
		final String levelString = "PROFICIENCY LEVEL " + level;
		trackEvent("PROFICIENCY", "SET", levelString, 0);
		// logLevel queues dimension 1 and sets a numeric PROFICIENCY property; the Firebase
		// "Proficiency" property set next holds the longer text form.
		logLevel(level);
		firebaseAnalytics.setUserProperty("Proficiency", levelString);
	}

	public void logAge(String group) {
		addPendingDimension(5, group);
		trackEvent("AGE", "SET", group, 0);
		firebaseAnalytics.setUserProperty("AppAge", group);
	}

	public void logUseCase(String title) {
		addPendingDimension(6, title);
		trackEvent("USECASE", "SET", title, 0);
		firebaseAnalytics.setUserProperty("Usecase", title);
	}

	public void logFeedback(String category, String feedback, int value) {
		trackEvent(category, "FEEDBACK", feedback, value);
	}

	public void logFeedbackInterest(String category, int interest) {
		trackEvent(category, "FEEDBACK", "Interest", interest);
	}

	public void logFeedbackUseful(String category, int action) {
		trackEvent(category, "FEEDBACK", "Useful", action);
	}

	public void logError(String category, String message) {
		trackEvent(category, "ERROR", message, 1);
		logEventWithValues("ERROR", "MESSAGE", message);
	}

	public void logTtsIncomplete(long time, String ttsEngine) {
		logTiming("INIT", time, "TTS_INCOMPLETE", ttsEngine);
	}

	public void logTtsEnsr(long time, String ttsEngine) {
		logTiming("INIT", time, "TTS_ENSR", ttsEngine);
	}

	public void logAppInit(long time) {
		logTiming("INIT", time, "APP", "");
	}

	public void logSphinxSuccess(long time, String label) {
		logTiming("PSPHINX", time, "Success", label);
	}

	public void logAppOverallInit(long time) {
		logTiming("INIT", time, "APP_OVERALL", "");
	}

	public void logLevel(int levelName) {
		// The level text such as "Level 3" waits for the next screen view; the property gets only
		// the number.
		addPendingDimension(1, "Level " + levelName);
		setUserProperty("PROFICIENCY", Integer.toString(levelName));
	}

	public void logSetupType(String type) {
		setUserProperty("SetupType", type);
		addPendingDimension(3, type);
	}

	/**
	 * Logs the id with each character shifted by one.
	 */
	public void logNid(String nid) {
		// The secure Android id is read only for its length, which bounds how many characters are
		// changed.
		String android_id = Settings.Secure.getString(application.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		StringBuffer obfuscated = new StringBuffer(nid);
		// Each character up to the shorter of both lengths is raised by one code point; "abc"
		// becomes "bcd" when the Android id has at least three characters, or "bcc" when it has
		// two.
		for (int i = 0; i < android_id.length() && i < nid.length(); i++) {
			obfuscated.setCharAt(i, (char) (nid.charAt(i) + 1));
		}

		addPendingDimension(12, obfuscated.toString());

		firebaseAnalytics.setUserProperty("Nid", obfuscated.toString());
	}

	public void logLevelAttained(int level) {
		// Dimension 11 gets the bare number, while the Firebase property gets "Level_" plus the
		// number.
		addPendingDimension(11, Integer.toString(level));

		firebaseAnalytics.setUserProperty("LevelAttained", "Level_" + level);
	}

	private void addPendingDimension(int index, String value) {
		// Nothing is sent here; the pair waits for the next sendScreen.
		pendingDimensions.add(BuilderTimePair.of(index, value));
	}

	public enum ClickSource {
		ACTION_BAR, NEW_SLIDER, SLIDER_ITEM, ICON, WORD, OTHERS
	}

	public void logOverview(String feedback, String event) {
		trackEvent(feedback, "OVERVIEW", event, 1);
	}

	public void logFacebookBadge(Sharer.WordBadge badgeHit) {
		trackEvent("FACEBOOK", "BADGE POST", "word " + badgeHit.numWords, 1);
	}

	public void logExperimentEvent(String category, String action, int value) {
		trackEvent(category, "EXPERIMENT", action, value);
	}



	/** Logs the transaction to both Google Analytics trackers, Firebase and Mixpanel.
	 * A purchase without a price is logged as an error instead.
   */

	public void logTransaction(PurchaseActivity.PurchaseInfo purchaseInfo, String action) {
		double price = 0;
		String currency = "";
		String productId = "";
		String title = "";

		if(purchaseInfo!=null){
			// Micros are converted to currency units: 990000 becomes 0.99.
			price = purchaseInfo.priceMicros / 1000000.0;
			currency = purchaseInfo.currencyCode;
      productId = purchaseInfo.productId;
      title = purchaseInfo.title;

    }

    // A null purchaseInfo also leaves price at zero, so it ends here and is reported through
    // logErrorMessage instead of as a transaction.
    if (price == 0) {
      logErrorMessage("Purchase", "Hack attempt? " + action);
      return;
    }

    // The action string is used as the transaction id and ties this hit to the item hit that
    // follows.
    Map<String, String> transactionData = new HitBuilders.TransactionBuilder()
				.setTransactionId(action)          // (String) Unique ID for the transaction. required
				.setAffiliation("in-app android")  // (String) Affiliation for the transaction.
				.setRevenue(price)                 // (double) Revenue.
				.setTax(0.0)                       // (double) Total tax amount. Use 0.0 if unknown.
				.setCurrencyCode(currency)         // (String) Currency code
				.build();

		appTracker.send(transactionData);
		secondaryTracker.send(transactionData);

    Map<String, String> transactionItemData = new HitBuilders.ItemBuilder()
        .setTransactionId(action)
        .setName(title)
        .setSku(productId)
        .setCategory("in-app")
        .setPrice(price)
        .setQuantity(1)
        .setCurrencyCode(currency)
        .build();
    appTracker.send(transactionItemData);
    secondaryTracker.send(transactionItemData);

    // purchaseInfo is non-null here because a null one returned above with a zero price.
    logRawEvent("TXN", purchaseInfo.productId, action);
    // The Firebase score comes from the speech settings status, and the product id is added
    // through the trailing name/value pair.
    sendFirebaseEvent("ecommerce_purchase", "transaction_id", action, "score", application.speechSettings.getStatus(), "item_name", purchaseInfo.productId);
    mixpanel.trackEvent("TXN", purchaseInfo.productId, action, 1);
  }

	private void logRawEvent(String category, String action, String event) {
		// Category, action and event are joined with tabs into one raw Mixpanel line.
		mixpanel.api.logRaw(category + "\t" + action + "\t" + event);
	}


	public void logSpokenWord(String word, boolean isCorrect, boolean isSphinx) {
		String category = isSphinx ? "PS_SPOKEN" : "SPOKEN";
		// Category tells the recognizer apart (PS_SPOKEN when isSphinx) and the action tells the
		// outcome.
		trackEvent(category, isCorrect ? "CORRECT" : "WRONG", word, 1);
		try {
			JSONObject json = new JSONObject();
			json.put("Word", word);
			json.put("isCorrect", isCorrect);
			json.put("isSphinx", isSphinx);
		} catch (JSONException e) {
			Log.e("AnalyticsTracker", "Mixpanel error", e);
		}
	}

	public void logUpload(String result, String responseCode) {
		trackEvent("UPLOADED", "SOUND", result, 1);
	}

	public void logErrorMessage(String category, String message) {
		// In debug builds the Logcat tag is "T" followed by the category.
		if (AppConfig.DEBUG) Log.w("T" + category, message);

		trackEvent(category, "ERROR_MSG", message, 1);
	}

	/**
	 * Sends the message to the main Google Analytics tracker only
	 */
	public void logWarning(String category, String message) {
		if (AppConfig.DEBUG) Log.w("TA" + category, message);

		// Unlike logErrorMessage, nothing goes to Mixpanel.
		appTracker.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction("ERROR_MSG")
				.setLabel(message)
				.setValue(1)                    // Event value.
				.build());
	}

	private String networkType() {
		ConnectivityManager connectivityManager
				= (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Without an active network the literal text "null" is returned, so callers always get a
		// string.
		if (activeNetworkInfo == null) {
			return "null";
		} else {
			return activeNetworkInfo.getTypeName();
		}
	}

	public void logDownload(String result, long time) {
		// The outcome is the timing variable and the current network type the label.
		logTiming("DOWNLOAD", time, result, networkType());
	}

	public void logDictionaryLookup(String category, String result, int count) {
		trackEvent(category, "DICTIONARY_LOOKUP", result, count);
	}

	public void logAutoSignIn(String result) {
		logSignIn("AutoSignIn", result);
	}

	public void logFirebaseSignIn(String result) {
		logSignIn("FirebaseSignIn", result);
	}

	public void logSignIn(String method, String result) {
		trackEvent(method, "SIGN_IN", result, 1);
		trackSecondaryEvent(method, "SIGN_IN", result, 1);
		logRawEvent(method, "SIGN_IN", result);

		// Matches "success" regardless of case; any other result is logged to Firebase with method
		// and result joined by an underscore.
		if ("success".equalsIgnoreCase(result)) {
			logScore("SIGN_IN_SUCCESS", null);
		} else {
			logEventWithValues("SIGN_IN", "EVENT", method + "_" + result);
		}
	}

	/**
	 * Every P2P event goes to both trackers and Mixpanel under the P2P category, with location as
	 * the action.
	 */
	private void logP2pEvent(String location, String userAction, int count) {
		trackEvent("P2P", location, userAction, count);
		trackSecondaryEvent("P2P", location, userAction, count);
	}

	public void logP2pPrompt(int count) {
		logP2pEvent("INFO", "prompt", count);
	}

	public void logFeedbackPrompted() {
		logP2pEvent("INFO", "feedback-prompted", 1);
    }

	public void logP2pEnabled() {
        logP2pEvent("INFO", "enabled", 1);
    }

	public void logPromptSetting(boolean newStatus) {
      // The chat id and new setting are folded into the label, for example "<chatId>-prompt-true".
      logP2pEvent("INFO", application.getChatSettings().getChatId() + "-prompt-" + newStatus, 1);
    }

	public void logTos(boolean status, String location) {
      logP2pEvent("INFO", "tos-"+status+" "+location, 1);
    }

	public void logOnboard(P2PChatActivity.OnboardStep step) {
      logP2pEvent("ONBOARD", step.name(), 1);
    }

	public void logOnboardEvent(String eventName) {
		logP2pEvent("ONBOARD", eventName, 1);
    }

	public void logSessionStart() {
      logP2pEvent("SESSION", "start-attempt", 1);
    }

	public void logSessionSuccess(int eventValue) {
      logP2pEvent("SESSION", "succ-with-user", eventValue);
    }

	public void logSessionTerminated(boolean userInitiated) {
      // The boolean becomes the event value, 1 for true and 0 for false.
      logP2pEvent("SESSION", "terminated", userInitiated?1:0);
    }

	public void logSessionTerminatedFeedback(boolean completedFeedback) {
      logP2pEvent("SESSION", "terminated-feedback", completedFeedback?1:0);
    }

	public void logSessionExpired() {
      logP2pEvent("SESSION", "expired", 1);
    }

	public void logSessionCancelled() {
      logP2pEvent("SESSION", "cancelled", 1);
    }

	public void logSessionSeen(int count) {
      logP2pEvent("SESSION", "seen " + count, 1);
    }

	public void logGcm(String type) {
      logP2pEvent("GCM", type, 1);
    }

	public void logP2pError(String eventName) {
      logP2pEvent("ERROR", eventName, 1);
    }

	public void logSessionRecorded(int remaining, int recording) {
      // The remaining count is part of the label, while the recording count is the event value.
      logP2pEvent("SESSION", "recorded-" + remaining, recording);
    }
}
