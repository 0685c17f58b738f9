package com.landelor.database;

import com.landelor.User;

import java.util.List;

/**
 * Brings user data stored by an older database version up to the current one.
 */
public class UserDataUpgrader {
    /**
     * Versions before 3 could hold a level's or task's score more than once: each is kept once,
     * with its best score.
     */
    public static void upgrade(int oldVersion, int newVersion, User.UserDataProto.Builder builder) {
        if (oldVersion < 3 && newVersion >= 3) {
            List<User.ScoreEntry> games = ListMerger.merge(builder.getGameScoreList(), builder.getGameScoreList());
            builder.clearGameScore().addAllGameScore(games);
            List<User.ScoreEntry> tasks = ListMerger.merge(builder.getTaskScoreList(), builder.getTaskScoreList());
            builder.clearTaskScore().addAllTaskScore(tasks);
        }
    }
}
