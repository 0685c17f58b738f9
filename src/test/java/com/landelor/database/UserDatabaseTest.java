/*
 * Tests UserDatabase and ListMerger on the app's UserData SQLite database. Quiz results become
 * per-word score rows ranked by mastery, and quizzes can be queried by id prefix, ids and time.
 * Tables round-trip through ListMerger, the user data blob is stored in chunks, and a failed
 * insert leaves the database writable. Older schema versions are upgraded on initialize. Quiz and
 * word writes go through app.executor, so the tests settle it before reading; raw SQLite handles
 * on UserData set up or damage rows directly.
 */
package com.landelor.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.landelor.LearnApplication;
import com.landelor.Score;
import com.landelor.Settle;
import com.landelor.User;
import com.landelor.Workflow;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDatabaseTest {
  private LearnApplication app;
  private UserDatabase db;

  @Before
  public void setUp() {
    app = (LearnApplication) RuntimeEnvironment.getApplication();
    db = app.userDatabase;
  }

  private void saveQuiz(String id, String phrase, String meaning, boolean reversed, int trials) throws Exception {
    // Each quiz has two meaning options with option 0 correct and speaking required; the quiz
    // score is 80 and trials is passed through as the last argument.
    Workflow.PhraseOptionProto option = Workflow.PhraseOptionProto.newBuilder().setPhrase(phrase)
        .addPhraseMeaningOption(meaning).addPhraseMeaningOption("something else").setCorrectOption(0)
        .setIsLanguageReversed(reversed).setMustSpeak(true).build();
    db.saveQuizResult(Score.QuizData.newBuilder().setId(id).setScore(80).setPhraseOption(option).build(), 1, trials);
    Settle.settle(app.executor);
  }

  private static List<String> ids(Cursor cursor) {
    List<String> ids = new ArrayList<>();
    while (cursor.moveToNext()) {
      ids.add(cursor.getString(cursor.getColumnIndex("_id")));
    }
    cursor.close();
    return ids;
  }

  @Test
  public void quizResultsBecomeWordRowsListedByMastery() throws Exception {
    saveQuiz("lesson1_q1", "Das Haus", "The house", false, 1);
    saveQuiz("lesson1_q2", "Das Auto", "The car", false, 2);
    saveQuiz("lesson1xq1", "Der Hund", "The dog", true, 3);

    // "das" occurs in two quizzes, so it has two meaning trials. Word ids are lower-cased, and the
    // lookup with "Das" still finds the row.
    assertEquals(750, new com.landelor.ScoreCalculator(db.loadWordData("das").build()).getMastery());
    assertEquals(2, db.loadWordData("Das").getMeaningTrialsCount());
    // "the" and "dog" (reversed: the meaning's words) score 333 for meaning, 1000 for recall.
    List<String> byMastery = ids(db.queryReport(4));
    assertEquals("auto", byMastery.get(0));
    assertEquals(List.of("das", "haus"), byMastery.subList(3, 5));
    assertEquals(List.of("haus", "das"), ids(db.queryReport(2)));
    assertEquals(java.util.Set.of("the", "dog"), new java.util.HashSet<>(ids(db.queryReport(3))));
    // Five word rows: das, haus, auto, and "the" and "dog" from the reversed quiz's meaning rather
    // than its German phrase.
    assertEquals(5, db.countScores());
    assertEquals(1, db.loadWordData("dog").getRecallTrialsCount());

    // "lesson1_" must match only two ids, so the underscore is taken literally; as a LIKE wildcard
    // it would also match lesson1xq1 and give three.
    assertEquals(2, db.queryQuizzesByPrefix("lesson1_").size());
    assertEquals(3, db.queryQuizzesByPrefix("lesson1").size());
    assertEquals("Der Hund", db.queryQuizzesByPrefix("lesson1x").get(0).getPhrase());
    assertEquals(2, ids(db.queryQuizzesByIds("lesson1_q1", "lesson1xq1")).size());
    assertEquals(80, db.loadQuizData("lesson1_q2").getScore());
  }

  @Test
  public void quizzesAreSavedAndQueriedByTimeAndWordsInBatch() throws Exception {
    // The quiz saved without a phrase option is left out of the time query. Of the three words
    // asked for in the batch, only the two with rows come back.
    saveQuiz("scored", "Gute Nacht", "Good night", false, 1);
    db.saveQuizzes(List.of(Score.QuizData.newBuilder().setId("plain").setScore(3).build()));
    Settle.settle(app.executor);

    assertEquals(3, db.loadQuizData("plain").getScore());
    assertEquals(List.of("Gute Nacht"), phrases(db.queryQuizzesBefore(1)));
    assertEquals(2, db.loadWordDataBatch(java.util.Set.of("gute", "nacht", "tag")).size());
  }

  private static List<String> phrases(List<Workflow.PhraseOptionProto> options) {
    List<String> phrases = new ArrayList<>();
    for (Workflow.PhraseOptionProto option : options) {
      phrases.add(option.getPhrase());
    }
    return phrases;
  }

  @Test
  public void tablesRoundTripThroughListMerger() throws Exception {
    // The first exported table holds the two word rows, the second is Quiz. Merging both back
    // after the rows are deleted restores words and quiz alike.
    saveQuiz("q1", "Guten Morgen", "Good morning", false, 1);
    List<User.Table> tables = app.getListMerger().getTablesSince(0);
    assertEquals(2, tables.get(0).getRowCount());
    assertEquals("Quiz", tables.get(1).getName());

    SQLiteDatabase sql = app.openOrCreateDatabase("UserData", 0, null);
    sql.delete("Score", null, null);
    sql.delete("Quiz", null, null);
    assertEquals(0, db.countScores());

    for (User.Table table : tables) {
      app.getListMerger().mergeTable(table);
    }
    assertEquals(2, db.countScores());
    assertEquals(1, db.loadWordData("morgen").getMeaningTrials(0));
    assertEquals("Guten Morgen", db.loadQuizData("q1").getPhraseOption().getPhrase());
  }

  @Test
  public void userDataRoundTripsAndMerges() {
    ListMerger merger = app.getListMerger();
    // setRank persists, so a new merger started on the same database reads rank 12 and score 30.
    // In the merge, level 3 replaces 2 and the scores total 70: the existing 30 for id 1 stays
    // rather than the incoming 20, plus 40 for id 2.
    merger.getUserDataBuilder().setLevel(2).addGameScore(User.ScoreEntry.newBuilder().setId(1).setScore(30));
    merger.setRank(12);

    ListMerger reloaded = new ListMerger(db);
    reloaded.start();
    assertEquals(12, reloaded.getUserDataBuilder().getRank());
    assertEquals(30, reloaded.getScore());

    reloaded.mergeUserData(User.UserDataProto.newBuilder().setLevel(3)
        .addGameScore(User.ScoreEntry.newBuilder().setId(1).setScore(20))
        .addGameScore(User.ScoreEntry.newBuilder().setId(2).setScore(40)).build());
    assertEquals(3, reloaded.getUserDataBuilder().getLevel());
    assertEquals(70, reloaded.getScore());
    assertEquals(2, db.getUserData().first.getGameScoreCount());
  }

  /**
   * The two score entries share id 1, so whoever reads the blob back has to settle on a single
   * entry.
   */
  private static User.UserDataProto userDataWith(byte[] big) {
    return User.UserDataProto.newBuilder().setLevel(4)
        .addPreferences(User.ColumnValue.newBuilder().setName("big").setByteArrayValue(com.google.protobuf.ByteString.copyFrom(big)))
        .addGameScore(User.ScoreEntry.newBuilder().setId(1).setScore(5))
        .addGameScore(User.ScoreEntry.newBuilder().setId(1).setScore(9)).build();
  }

  @Test
  public void tooLargeUserDataIsReadInChunks() {
    // The stored blob is three chunks of a million bytes and one byte more, the last byte of big.
    byte[] big = new byte[3000001 - userDataWith(new byte[2999950]).getSerializedSize() + 2999950];
    // The probe's serialized size S sets the length: big has 3000001 - S + 2999950 bytes, so the
    // real blob is exactly 3000001 bytes. Setting the last byte to 7 proves the one-byte final
    // chunk was read.
    big[big.length - 1] = 7;
    db.saveUserData(userDataWith(big));

    User.UserDataProto.Builder read = db.getUserData().first;
    assertEquals(4, read.getLevel());
    assertEquals(7, read.getPreferences(0).getByteArrayValue().byteAt(big.length - 1));
    // The two entries with id 1 come back as one.
    assertEquals(1, read.getGameScoreCount());
  }

  @Test
  public void aFailedQuizSaveLeavesTheDatabaseWritable() throws Exception {
    SQLiteDatabase sql = app.openOrCreateDatabase("UserData", 0, null);
    // The trigger aborts any insert of the quiz "broken", so the first save fails inside the
    // database.
    sql.execSQL("CREATE TRIGGER refuse_broken BEFORE INSERT ON Quiz WHEN NEW._id = 'broken'"
        + " BEGIN SELECT RAISE(ABORT, 'refused'); END");
    sql.close();
    db.saveQuizzes(List.of(Score.QuizData.newBuilder().setId("broken").build()));
    Settle.settle(app.executor);

    // The save after the failure must still commit and be readable.
    db.saveQuizzes(List.of(Score.QuizData.newBuilder().setId("after").setScore(2).build()));
    Settle.settle(app.executor);
    // Read on another thread, so that a transaction left open fails the test instead of holding it.
    Future<Integer> score = Executors.newSingleThreadExecutor().submit(() -> db.loadQuizData("after").getScore());
    assertEquals(2, (int) score.get(10, TimeUnit.SECONDS));
  }

  /**
   * Builds the old schema by hand, stores the user data as the "UserDataProto" row in Score with
   * time 1000, and sets the version so that initialize runs the upgrade from it.
   */
  private void storeVersion(int version, User.UserDataProto userData) {
    app.deleteDatabase("UserData");
    SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("UserData"), null);
    old.execSQL("CREATE TABLE Score(_id TEXT PRIMARY KEY,mastery INTEGER,pronunciation INTEGER,"
        + "score INTEGER,time_seconds INTEGER,byte_data BLOB)");
    old.execSQL("CREATE TABLE Quiz(_id TEXT PRIMARY KEY,score INTEGER,time_seconds INTEGER,byte_data BLOB)");
    ContentValues row = new ContentValues();
    row.put("_id", "UserDataProto");
    row.put("byte_data", userData.toByteArray());
    row.put("time_seconds", 1000);
    old.insert("Score", null, row);
    old.setVersion(version);
    old.close();
  }

  @Test
  public void upgradeFromVersion3MarksActiveLevel3UsersAsRated() {
    // A level 3 user with activity 9 stored at version 3 must come out marked as already rated.
    storeVersion(3, User.UserDataProto.newBuilder().setLevel(3).setActivity(9).build());
    new UserDatabase().initialize(app);
    assertTrue(app.settings.prefs.getBoolean("already_rated", false));
  }

  @Test
  public void upgradeFromVersion2KeepsEachScoreOnceWithItsTime() {
    // The version 2 data has two scores with id 1; the upgrade keeps only the 9 and the row's time
    // of 1000. A level 2 user is not marked as rated.
    storeVersion(2, User.UserDataProto.newBuilder().setLevel(2)
        .addGameScore(User.ScoreEntry.newBuilder().setId(1).setScore(5))
        .addGameScore(User.ScoreEntry.newBuilder().setId(1).setScore(9)).build());
    UserDatabase upgraded = new UserDatabase();
    upgraded.initialize(app);
    BuilderTimePair<User.UserDataProto.Builder, Long> userData = upgraded.getUserData();
    assertEquals(List.of(User.ScoreEntry.newBuilder().setId(1).setScore(9).build()), userData.first.getGameScoreList());
    assertEquals(1000L, (long) userData.second);
    assertTrue(!app.settings.prefs.getBoolean("already_rated", false));
  }
}
