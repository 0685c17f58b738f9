/*
 * Configures the German edition of a language-learning application on top of LearnApplication. A
 * static initializer writes global AppConfig settings when the class is initialized, which happens
 * before any instance exists, and the overrides then answer the base class's queries about course,
 * database, language prefix, audio and launcher icon. Progress sharing rests on the shared
 * wordMilestones table: getNextMilestone picks the next target from it, getWordBadge maps a
 * completed count to the badge for the band it falls in, and getBadgeImageUrls keys image
 * addresses by those same thresholds. Both milestone methods call ensureInitialized before reading
 * the table.
 */
package com.beldatro.speak.learn.german;

import android.content.SharedPreferences;
import android.util.Log;
import android.util.SparseArray;

import com.landelor.AppConfig;
import com.landelor.Course;
import com.landelor.LearnApplication;
import com.landelor.Sharer;
import com.landelor.fluid.support.FluidProvider;

public class LearnGerman extends LearnApplication {
	@Override
	public String getTargetLanguage() {
		return getString(com.beldatro.speak.learn.german.R.string.target_language);
	}

	static {
		// Setting isTestDatabase to false here makes useLiveDatabase report true unless other code
		// changes the flag later.
		AppConfig.isTestDatabase = false;
		AppConfig.minWordLength = 1;
		AppConfig.alternateModeEnabled = false;

		AppConfig.minPhoneticLength = 1;
		AppConfig.hackyStatsAlarmLibrary = null;
		AppConfig.setHackyStatsAlarmLibrary = false;
		AppConfig.isPlusApp = false;
		AppConfig.extendedModeEnabled = false;
		AppConfig.minBrazilianLength = 1;
		AppConfig.googleTranslate = null;
		AppConfig.useAppsflyer = false;
		AppConfig.facebookAppId = null;
		AppConfig.freeTranslatesPerDayRate = -1;
		// characters trimmed from both ends of an answer
		AppConfig.trimEnds = "\u00a1\u00a1\u00bf, ?.!\ufffd\ufffd()/\\\"'`|";

		AppConfig.allowRtlVersion = false;
		// The default course list holds one course, and the default locale is taken from that same
		// course so the two stay consistent.
		AppConfig.learnDefaultCourses = new Course[]{Course.GERMAN_TEST};
		AppConfig.learnDefaultLocale = Course.GERMAN_TEST.locale;
		AppConfig.learnDefaultLetterFilter = false;
		AppConfig.learnUseNewLanguage = false;
		AppConfig.customPrefix = "";
		AppConfig.customSuffix = "";
		AppConfig.legacyModeEnabled = false;
	}

    @Override
    public boolean useLiveDatabase() {
        // The result is the inverse of the global test flag, so it is read on every call rather
        // than cached.
        return !AppConfig.isTestDatabase;
    }

    @Override
    public Course getDefaultCourse() {
        return Course.GERMAN_TEST;
    }

    @Override
    public String getDatabaseName() {
        return super.getDatabaseName();
    }

    @Override
    public boolean supportsAudio() {
        return true;
    }

    @Override
    public String getLanguagePrefix() {
        return "de_";
    }

    @Override
    public boolean isRtlLanguage() {
        return false;
    }

    @Override
    protected void migratePreferences(int version, SharedPreferences.Editor editor) {
    }

    @Override
    protected FluidProvider createFluidProvider() {
        return null;
    }

    /**
     * Thresholds in ascending order; both milestone methods depend on this ordering to find the
     * first or enclosing band.
     */
    private final static int wordMilestones[] = {50, 100, 200, 500, 1000, 2000, 5000};

    @Override
    public int getNextMilestone(int numCompleted) {
        // Scans the table for the first threshold above the count. For example, 120 completed
        // returns 200, 49 returns 50 and 50 returns 100. Any count of 5000 or more falls through
        // to 10000.
        ensureInitialized();
        for (int i = 0; i < wordMilestones.length; i++) {
            if (numCompleted < wordMilestones[i]) {
                return wordMilestones[i];
            }
        }

        return 10000;
    }

    @Override
    public Sharer.WordBadge getWordBadge(int numCompleted) {
        ensureInitialized();
        int milestone = 0;
        // The loop stops one entry early because it compares each threshold with the next one. A
        // count of 120 stops at i=1 (100 ≤ 120 < 200), so milestone becomes 100. Counts below 50,
        // or at 5000 and above, leave milestone at 0.
        for (int i = 0; i < wordMilestones.length - 1; i++) {
            if (numCompleted >= wordMilestones[i] && numCompleted < wordMilestones[i + 1]) {
                milestone = wordMilestones[i];
                break;
            }
        }

        Sharer.WordBadge badge = null;
        if (AppConfig.isTestDatabase && milestone == 5) {
            // test 5 will use the 50-word badge.
            badge = new Sharer.WordBadge(
                    50,
                    "FACEBOOK_OBJECT_ID_50",
                    com.beldatro.speak.learn.german.R.drawable.words_50,
                    100);
        } else {
            // Each case builds a badge whose fourth argument is the next threshold in
            // wordMilestones. For example, case 500 passes 1000. A milestone of 0, which covers
            // counts below 50 and at 5000 or above, goes to default and returns null.
            switch (milestone) {
                case 50:
                    badge = new Sharer.WordBadge(
                            50,
                            "FACEBOOK_OBJECT_ID_50",
                            com.beldatro.speak.learn.german.R.drawable.words_50,
                            100);
                    break;
                case 100:
                    badge = new Sharer.WordBadge(
                            100,
                            "FACEBOOK_OBJECT_ID_100",
                            com.beldatro.speak.learn.german.R.drawable.words_100,
                            200);
                    break;
                case 200:
                    badge = new Sharer.WordBadge(
                            200,
                            "FACEBOOK_OBJECT_ID_200",
                            com.beldatro.speak.learn.german.R.drawable.words_200,
                            500);
                    break;
                case 500:
                    badge = new Sharer.WordBadge(
                            500,
                            "FACEBOOK_OBJECT_ID_500",
                            com.beldatro.speak.learn.german.R.drawable.words_500,
                            1000);
                    break;
                case 1000:
                    badge = new Sharer.WordBadge(
                            1000,
                            "FACEBOOK_OBJECT_ID_1000",
                            com.beldatro.speak.learn.german.R.drawable.words_1000,
                            2000);
                    break;
                case 2000:
                    badge = new Sharer.WordBadge(
                            2000,
                            "",
                            0,
                            5000);
                    break;
                default:
                    badge = null;
                    break;
            }
        }
        return badge;
    }

    private final static String imageUrl100 = "https://nebula.wsimg.com/4c69527a0fc7853540b33572d9f30051?AccessKeyId=YOUR_ACCESS_KEY_ID&disposition=0&alloworigin=1";
    private final static String imageUrl200 = "https://nebula.wsimg.com/123d5b73472ab40cf9bd3f70fe63a47f?AccessKeyId=YOUR_ACCESS_KEY_ID&disposition=0&alloworigin=1";
    private final static String imageUrl500 = "https://nebula.wsimg.com/0688d1bbbe449c77c9b9fc3fbd723ade?AccessKeyId=YOUR_ACCESS_KEY_ID&disposition=0&alloworigin=1";
    private final static String imageUrl1000 = "https://nebula.wsimg.com/402ea8607b7bd16fc8836464c7682e72?AccessKeyId=YOUR_ACCESS_KEY_ID&disposition=0&alloworigin=1";

    @Override
    public SparseArray<String> getBadgeImageUrls() {
        // The initial capacity of 4 matches the four entries. The keys are appended in ascending
        // order, which is the case SparseArray.append handles without reordering. A new array is
        // built on every call.
        SparseArray<String> imageUrls = new SparseArray<String>(4);

        imageUrls.append(50, imageUrl100);
        imageUrls.append(100, imageUrl200);
        imageUrls.append(200, imageUrl500);
        imageUrls.append(500, imageUrl1000);
        return imageUrls;
    }

    @Override
    public String getShareTitle(int wordsLearned) {
        // wordsLearned is passed as the format argument to the title string resource.
        return getString(com.beldatro.speak.learn.german.R.string.fb_title, wordsLearned);
    }

    @Override
    public String getShareDescription() {
        return getString(com.beldatro.speak.learn.german.R.string.fb_desc);
    }

    @Override
    public String getAppTag() {
        return "langapp_german";
    }

    @Override
    public String normalizeAccentsForDatabase(String s) {
        // The input string is returned unchanged, and every call writes an error-level log entry.
        Log.e("LearnGerman", "normalizeAccentsForDatabase not implemented!");
        return s;
    }

    @Override
    public int getLauncherIcon() {
        return com.beldatro.speak.learn.german.R.drawable.ic_launcher;
    }
}
