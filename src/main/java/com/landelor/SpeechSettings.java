package com.landelor;

/**
 * How the app speaks: the learner's speed level and the state of the speech engine.
 */
public class SpeechSettings {
	private final UserSettings settings;
	private final TtsWrapper tts;

	public SpeechSettings(UserSettings settings, TtsWrapper tts) {
		this.settings = settings;
		this.tts = tts;
	}

	/** 0 slow, 1 slower, 2 normal. */
	public int getSpeedLevel() {
		return settings.prefs.getInt("speed_level", 2);
	}

	public int getStatus() {
		return tts.getStatus();
	}
}
