package com.landelor.database;

import com.landelor.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The learner's user data (levels, scores, rank) as the app's workflow holds it, kept in
 * UserDatabase, and the merging of a restored copy into it.
 */
public class ListMerger {
    private final UserDatabase database;
    private User.UserDataProto.Builder userData = User.UserDataProto.newBuilder();

    public ListMerger(UserDatabase database) {
        this.database = database;
    }

    /** Loads the user data that UserDatabase holds. */
    public synchronized void start() {
        BuilderTimePair<User.UserDataProto.Builder, Long> stored = database.getUserData();
        if (stored != null && stored.first != null) {
            userData = stored.first;
        }
    }

    public synchronized User.UserDataProto.Builder getUserDataBuilder() {
        return userData;
    }

    /** The learner's points over all levels. */
    public synchronized int getScore() {
        int score = 0;
        for (User.ScoreEntry game : userData.getGameScoreList()) {
            score += game.getScore();
        }
        return score;
    }

    /** How far the workflow has got: the number of levels played. */
    public synchronized int getStatus() {
        return userData.getGameScoreCount();
    }

    public synchronized void setRank(int rank) {
        userData.setRank(rank);
        database.saveUserData(userData.build());
    }

    /** Saves the user data once the check for a backup to restore is done. */
    public synchronized void onRestoreChecked() {
        database.saveUserData(userData.build());
    }

    /** The Score and Quiz rows changed since the time given, in seconds. */
    public List<User.Table> getTablesSince(int seconds) {
        List<User.Table> tables = new ArrayList<User.Table>();
        for (String name : new String[] {"Score", "Quiz"}) {
            tables.add(User.Table.newBuilder().setName(name)
                    .addAllRow(database.readRows(name, true, seconds)).build());
        }
        return tables;
    }

    public void mergeTable(User.Table table) {
        database.writeRows(table.getRowList(), table.getName());
    }

    /** Merges a restored copy of the user data into the held one, and saves it. */
    public synchronized void mergeUserData(User.UserDataProto restored) {
        userData.setLevel(Math.max(userData.getLevel(), restored.getLevel()));
        userData.setActivity(Math.max(userData.getActivity(), restored.getActivity()));
        List<User.ScoreEntry> games = merge(userData.getGameScoreList(), restored.getGameScoreList());
        userData.clearGameScore().addAllGameScore(games);
        List<User.ScoreEntry> tasks = merge(userData.getTaskScoreList(), restored.getTaskScoreList());
        userData.clearTaskScore().addAllTaskScore(tasks);
        database.saveUserData(userData.build());
    }

    /** Merges two score lists: each id once, with its best score, in the order first seen. */
    public static List<User.ScoreEntry> merge(List<User.ScoreEntry> first, List<User.ScoreEntry> second) {
        Map<Integer, User.ScoreEntry> best = new LinkedHashMap<Integer, User.ScoreEntry>();
        List<User.ScoreEntry> all = new ArrayList<User.ScoreEntry>(first);
        all.addAll(second);
        for (User.ScoreEntry entry : all) {
            User.ScoreEntry held = best.get(entry.getId());
            if (held == null || held.getScore() < entry.getScore()) {
                best.put(entry.getId(), entry);
            }
        }
        return new ArrayList<User.ScoreEntry>(best.values());
    }
}
