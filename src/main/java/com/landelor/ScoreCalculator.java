package com.landelor;

import java.util.Arrays;
import java.util.List;

/**
 * A word's mastery and pronunciation, from 0 to 1000, from its trials: above 700 the word is well
 * known, above 500 known.
 */
public class ScoreCalculator {
	private final Score.WordData wordData;

	public ScoreCalculator(Score.WordData wordData) {
		this.wordData = wordData;
	}

	/**
	 * Each meaning, listening or recall trial counts the attempts it took: one attempt scores 1000,
	 * two 500, and so on; a zero scores nothing. Mastery is their mean.
	 */
	public int getMastery() {
		int total = 0;
		int count = 0;
		for (List<Integer> trials : Arrays.asList(wordData.getMeaningTrialsList(),
				wordData.getListeningTrialsList(), wordData.getRecallTrialsList())) {
			for (int attempts : trials) {
				total += attempts > 0 ? 1000 / attempts : 0;
				count++;
			}
		}
		return count == 0 ? 0 : total / count;
	}

	/** The share of pronunciation trials that succeeded, out of 1000. */
	public int getPronunciation() {
		int succeeded = 0;
		for (int trial : wordData.getPronunciationTrialsList()) {
			if (trial != 0) {
				succeeded++;
			}
		}
		return wordData.getPronunciationTrialsCount() == 0 ? 0 : 1000 * succeeded / wordData.getPronunciationTrialsCount();
	}
}
