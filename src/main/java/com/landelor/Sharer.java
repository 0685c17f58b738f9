package com.landelor;

/**
 * Sharing of the learner's progress.
 */
public class Sharer {
	/** The badge for a number of words learned. */
	public static class WordBadge {
		public final int numWords;
		public final String facebookObjectId;
		public final int drawable;
		public final int nextMilestone;

		public WordBadge(int numWords, String facebookObjectId, int drawable, int nextMilestone) {
			this.numWords = numWords;
			this.facebookObjectId = facebookObjectId;
			this.drawable = drawable;
			this.nextMilestone = nextMilestone;
		}
	}
}
