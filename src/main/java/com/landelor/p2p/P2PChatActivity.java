package com.landelor.p2p;

/**
 * The peer-to-peer chat; only its onboarding steps are part of this program.
 */
public class P2PChatActivity {
	public enum OnboardStep {
		INTRO, TERMS, PROMPT, DONE
	}
}
