/*
 * Owns the app's one TextToSpeech engine: init creates or reuses it, onInit checks the app locale
 * on a background task and records the outcome as a numeric status, and the speak methods send
 * text to whichever engine is current. Every status change goes through setStatus, which also
 * appends a short code to a bounded statusLog used in speech error reports. A callback given to
 * init runs once initialization finishes, successful or not, or at once when the engine is already
 * ready. The same speak failure twice in a row shuts the engine down and sets status 0, so the
 * next init builds a new engine.
 */
package com.landelor;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Set;

/**
 * Wrapper class to encapsulate the TTS subsystem of the application.
 * This class
 * 1. Keeps track of status of initialization and logs it.
 * 2. Allows for delayed operation until initialization is complete
 * 3. Logs exceptions and errors.
 */
public class TtsWrapper implements TextToSpeech.OnInitListener {

	// Code appended to the status log for each status value (0 = not initialized, 4 = creating, 7 = error, 10 = ready)
	private static final String[] stateCodes = new String[11];
	static {
		stateCodes[6] = "instfl";
		stateCodes[1] = "chk";
		stateCodes[2] = "rchk";
		stateCodes[3] = "instl";
		stateCodes[4] = "crt";
		stateCodes[5] = "exc";
		stateCodes[0] = null;
		stateCodes[7] = "err";
		stateCodes[8] = "lmss";
		stateCodes[9] = "lunsp";
		stateCodes[10] = "rdy";
	}

	/**
	 * Current engine; replaced by init and read into a local copy by the speak methods.
	 */
	public TextToSpeech tts;
	/**
	 * Either "na", a package name, or "package:versionName:versionCode"; filled once by
	 * resolveVoicePackage.
	 */
	public String voicePackage;
	WeakReference<BaseActivity> activityRef;
	String defaultEngine;
	private LearnApplication application;
	private AnalyticsTracker analytics;
	private int status;
	private String statusLog = "";
	/**
	 * Held weakly, so the caller must keep the callback reachable or it may be gone before onInit
	 * runs it.
	 */
	private WeakReference<Runnable> pendingCallback;
	/**
	 * Result of the previous speak call, used to detect the same failure twice in a row.
	 */
	int lastSpeakResult = TextToSpeech.SUCCESS;

	public TtsWrapper(LearnApplication application, AnalyticsTracker analytics) {
		this.application = application;
		this.analytics = analytics;
	}

	public synchronized void init(boolean forceRestart, Runnable callback) {
		pendingCallback = new WeakReference<Runnable>(callback);
		// A new engine is built unless one exists, no restart is forced and status is 10; the old
		// engine is shut down first.
		if (tts == null || forceRestart || status != 10) {
			if (tts != null) tts.shutdown();
			tts = new TextToSpeech(application, this);
			setStatus(4, null);
		} else {
			// Already ready: the callback runs synchronously on the calling thread and is not
			// kept.
			setStatus(10, null);
			if (callback != null) {
				callback.run();
			}
			pendingCallback = null;
		}
	}

	@Override
	public void onInit(final int initStatus) {
		new AsyncTask<Void, Void, Void>() {
			boolean languageRejected;
			boolean exceptionThrown;

			@Override
			protected Void doInBackground(Void... params) {
				// Only a successful engine start is examined here; a failed start is handled in
				// onPostExecute.
				if (initStatus == TextToSpeech.SUCCESS) {
					//Initialized correctly
					final int languageAvailable = tts.isLanguageAvailable(application.locale);
					if (languageAvailable == TextToSpeech.LANG_AVAILABLE
							|| languageAvailable == TextToSpeech.LANG_COUNTRY_AVAILABLE
							|| languageAvailable == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE
							) {
						final int result;
						try {
							result = tts.setLanguage(application.locale);
						} catch (Exception e) {
							// An exception from setLanguage marks the language unsupported and
							// flags the failure for onPostExecute.
							setStatus(9, null);
							exceptionThrown = true;
							return null;
						}
						if (result != TextToSpeech.LANG_AVAILABLE
								&& result != TextToSpeech.LANG_COUNTRY_AVAILABLE
								&& result != TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE
								) {
							analytics.logErrorMessage("TTSWrapper", "TTS setLanguage result is " + result);

							// Other unexpected setLanguage results are logged but still end in
							// status 10; only missing data is treated as a rejection.
							if (result == TextToSpeech.LANG_MISSING_DATA) {
								setStatus(9, null);
								languageRejected = true;
								return null;
							}
						}
						setStatus(10, null);
						resolveVoicePackage();
						refreshDefaultEngine();
					} else {
						// Missing data gives status 8, any other unavailable code 9; neither sets
						// a flag, so no toast appears and status stays 8 or 9.
						if (languageAvailable == TextToSpeech.LANG_MISSING_DATA) {
							setStatus(8, null);
						} else {
							setStatus(9, null);
						}

						Log.e("TTSWrapper", "Language not available. Code : " + languageAvailable);
						analytics.logTtsLanguageNotFound(languageAvailable);
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void v) {

				// Runs on the main thread; any failure overwrites the status with 7, so the log
				// reads for example "lunsp" then "err".
				if (initStatus != TextToSpeech.SUCCESS
						|| exceptionThrown || languageRejected) {
					setStatus(7, null);
					analytics.logTtsError(initStatus);

					if (exceptionThrown || languageRejected) {
						Toast.makeText(application.getApplicationContext(),
								"Error while initializing speech! " +
										"You may try restarting the app. " +
										"If the problem persists, please install another text-to-speech engine.",
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(application.getApplicationContext(),
								"Sorry! Something went wrong. " +
										"The application may not be able to speak. You may try later.",
								Toast.LENGTH_LONG).show();
					}
				}

				// The callback runs whether initialization succeeded or not.
				if (pendingCallback != null) {
					Runnable callback = pendingCallback.get();
					if (callback != null) {
						callback.run();
					}
				}
			}
		}.execute(null, null);
	}

	public void speakString(String myString) {
		// Flushes anything queued and speaks at normal rate.
		speakWithId(myString, "stringId");
	}

	private void speakWithId(String myString, String id) {
		TextToSpeech tts = this.tts; //copy field locally to avoid race condition
		if (tts != null) {
			tts.setLanguage(application.locale);
			tts.setSpeechRate(1.0f);
			doSpeak(myString, TextToSpeech.QUEUE_FLUSH, id, tts);
		}
	}

	public void silence() {
		TextToSpeech tts = this.tts; //copy field locally to avoid race condition
		if (tts != null) {
			// Speaking an empty string with QUEUE_FLUSH clears queued speech.
			tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	public void speakWithRate(String myString, String callId) {
		TextToSpeech tts = this.tts; //copy field locally to avoid race condition
		if (tts != null) {
			// Speed level 0 maps to rate 0.8, level 1 to 0.9, and any other level to 1.0.
			if (application.speechSettings.getSpeedLevel() == 0) {
				tts.setSpeechRate(0.8f);
			} else if (application.speechSettings.getSpeedLevel() == 1) {
				tts.setSpeechRate(0.9f);
			} else {
				tts.setSpeechRate(1.0f);
			}
			// Queues behind current speech instead of flushing it, then restores rate 1.0 for
			// later calls.
			doSpeak(myString, TextToSpeech.QUEUE_ADD, callId, tts);
			tts.setSpeechRate(1.0f);
		}
	}

	public void speakAtRate(String myString, float rate) {
		speakWithIdAtRate(myString, "stringId", rate);
	}

	public void speakWithIdAtRate(String myString, String id, float speechRate) {
		TextToSpeech tts = this.tts; //copy field locally to avoid race condition
		// Rates outside 0.5 to 1.0 fall back to 1.0: 0.3 and 1.2 become 1.0, while 0.7 is kept.
		if (speechRate < 0.5f || speechRate > 1.0f) {
			speechRate = 1.0f;
		}
		if (tts != null) {
			tts.setSpeechRate(speechRate);
			doSpeak(myString, TextToSpeech.QUEUE_FLUSH, id, tts);
			tts.setSpeechRate(1.0f);
		}
	}

	private void doSpeak(String myString, int queueFlush, String id, TextToSpeech tts) {
		if (tts.getLanguage() == null) {
			tts.setLanguage(application.locale);
		}

		// The utterance id is written into the application's shared parameter map, so it replaces
		// the id left by the previous call.
		application.speakParams.put("utteranceId", id);
		int result = tts.speak(myString, queueFlush, application.speakParams);

		if (result != TextToSpeech.SUCCESS) {
			BaseActivity activity = application.getCurrentActivity();

			// Example: a first ERROR result differs from the stored SUCCESS, so it is only logged;
			// a second ERROR matches it and shuts the engine down. Without a current activity,
			// repeats are only logged.
			if (lastSpeakResult == result && activity != null) {
				//Shut down if the same failure happens twice in a row
				shutdown();
				activity.setSpeaking(false);
				lastSpeakResult = TextToSpeech.SUCCESS;
				return;
			}

			Locale language = tts.getLanguage();
			String features = language == null ? "" : language.toString();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				Set<String> featureSet = tts.getFeatures(application.locale);
				if (featureSet != null) {
					StringBuilder featureBuilder = new StringBuilder(":");
					for (String feature : featureSet) {
						featureBuilder.append(feature).append(',');
					}

					features += featureBuilder.toString();
				}
			}

			// Language and engine features describe the failure; when none are known the status
			// log is reported instead.
			String log = features == null || features.isEmpty() ? statusLog : features;
			analytics.logErrorMessage("TextToSpeech", "Could not play in mode " + queueFlush + " :" + result + log);
		}

		lastSpeakResult = result;
	}

	public void stopSpeaking() {
		TextToSpeech tts = this.tts; //copy field locally to avoid race condition
		if (tts != null) {
			tts.stop();
		}
	}

	private void refreshDefaultEngine() {
		TextToSpeech tts = this.tts; //copy field locally to avoid race condition
		if (tts != null) {
			final String newEngine = tts.getDefaultEngine();
			// The first non-null engine name also counts as a change, since defaultEngine starts
			// null.
			if (newEngine != null && !newEngine.equals(defaultEngine)) {
				defaultEngine = newEngine;
				application.onEngineChanged();
			}
		}
	}

	private void resolveVoicePackage() {
		// Resolved only once; later calls keep the first result.
		if (voicePackage == null) {
			Intent intent = application.getVoiceIntent();
			ResolveInfo resolveInfo = application.getPackageManager().resolveActivity(intent, 0);

			if (resolveInfo == null || resolveInfo.activityInfo == null || resolveInfo.activityInfo.packageName == null) {
				voicePackage = "na";
			} else {
				voicePackage = resolveInfo.activityInfo.packageName;

				try {
					PackageInfo packInfo = application.getPackageManager()
							.getPackageInfo(resolveInfo.activityInfo.packageName, 0);

					if (packInfo != null) {
						voicePackage += ":" + packInfo.versionName + ":" + packInfo.versionCode;
					}

				} catch (Exception e) {
					Log.e("TTSWrapper", "Error getting voice package", e);
				}
			}
		}
	}

	public String getStatusLog() {
		return statusLog;
	}


	/**
	 * Leaves the field set; status 0 makes the next init build a new engine.
	 */
	public synchronized void shutdown() {
		TextToSpeech tts = this.tts; //copy field locally to avoid race condition
		if (tts != null) {
			tts.shutdown();
			status = 0;
		}
	}

	public BaseActivity getActivity() {
		return activityRef == null ? null : activityRef.get();
	}

	public int getStatus() {
		Log.i("TTSWrapper", "TTS status is " + statusLog);
		return status;
	}

	/**
	 * Records the new status and appends its code to the status log.
	 */
	public void setStatus(int status, BaseActivity activity) {
		this.status = status;
		// Every call replaces the weak activity reference; the calls in this class pass null,
		// which clears what getActivity returns.
		activityRef = new WeakReference<BaseActivity>(activity);

		// Keeps the log near 1000 characters: at 1005 characters it is cut to 1000 plus "...",
		// then the new code is appended.
		if (statusLog.length() > 1000) {
			statusLog = statusLog.substring(0, 1000) + "...";
		}

		// Status must be 0 to 10; status 0 has a null code, which string concatenation appends as
		// the text "null".
		statusLog += stateCodes[this.status];
	}

}
