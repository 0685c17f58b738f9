/*
 * Exercises UserDataManager's backup, restore, rank and milestone calls against the loopback
 * backend. Sync results arrive as main-looper Handler messages collected in statuses, in arrival
 * order. backUp and restore settle the manager's task queue so each request has finished before
 * assertions. The app's settings, user data builder and UserData database persist through a test,
 * so later steps see what earlier ones wrote.
 */
package com.landelor.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import backend.BackendServer;
import com.landelor.LearnApplication;
import com.landelor.Settle;
import com.landelor.User;
import com.landelor.fluid.PreSignInActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDataManagerTest {
  private LearnApplication app;
  private BackendServer backend;
  /**
   * Each message's what value is appended. The handler runs on the main looper, so results only
   * land when a settle idles it.
   */
  private final List<Integer> statuses = new ArrayList<>();
  private final Handler handler = new Handler(Looper.getMainLooper(), message -> statuses.add(message.what));

  @Before
  public void setUp() throws Exception {
    app = (LearnApplication) RuntimeEnvironment.getApplication();
    backend = Settle.startBackend(app);
  }

  @After
  public void tearDown() {
    backend.stop();
  }

  /**
   * All game scores are replaced by a single entry with id 1, so the score seen afterwards equals
   * the value passed.
   */
  private void setScore(int score) {
    app.getListMerger().getUserDataBuilder().clearGameScore()
        .addGameScore(User.ScoreEntry.newBuilder().setId(1).setScore(score));
  }

  private void backUp(UserDataManager manager, String email, int score, long lastBackupDate, boolean full) throws Exception {
    // The manager's first refresh loads the rank, asking for one, in the background: let that end
    // before the email is set, so that it does not race the backup.
    manager.refresh();
    Settle.settle(manager.taskQueue);
    app.settings.setEmail(email);
    // A last sync time of 1 rather than 0 counts as synced; a 0 here gets NEED_SYNC_FIRST, as the
    // fresh-device test shows.
    app.settings.setLastSyncTime(1);
    app.settings.setLastBackupDate(lastBackupDate);
    setScore(score);
    manager.requestRankUpload(System.currentTimeMillis(), handler, full);
    Settle.settle(manager.taskQueue);
  }

  private void restore(UserDataManager manager) throws Exception {
    PreSignInActivity activity = Robolectric.buildActivity(PreSignInActivity.class).setup().get();
    // Restore is only reachable when checkRestoreAvailable returns true; the download itself then
    // runs on the manager's task queue.
    assertTrue(manager.checkRestoreAvailable(activity));
    Settle.settle(manager.taskQueue);
  }

  @Test
  public void backupStoresTablesAndGivesTheRank() throws Exception {
    // Two learners back up with scores 100 and then 50, so the second ranks 2. Between the backups
    // a recall trial is written and app.executor settled, so that row exists when the second
    // backup reads its tables.
    UserDataManager manager = new UserDataManager(app);
    backUp(manager, "first@example.com", 100, 0, false);
    app.userDatabase.recordRecallTrials("Guten Abend");
    Settle.settle(app.executor);
    backUp(manager, "learner@example.com", 50, 0, false);

    assertEquals(List.of(UserDataManager.SyncResult.SUCCESS.val, UserDataManager.SyncResult.SUCCESS.val), statuses);
    assertEquals(2, manager.getRank());
    assertEquals(2, app.getListMerger().getUserDataBuilder().getRank());
    assertEquals(Long.valueOf(2), manager.getChatId());
    assertTrue(new File(app.getDir("user", 0), "rank.bin").exists());

    // A fresh install of the same learner restores the backup.
    SQLiteDatabase sql = app.openOrCreateDatabase("UserData", 0, null);
    // Deleting the score rows, clearing the builder and resetting the sync time to 0 imitates a
    // fresh install. The restore must bring back both score rows, the recall trial, the score of
    // 50 and a newer sync time.
    sql.delete("Score", null, null);
    app.getListMerger().getUserDataBuilder().clear();
    app.settings.setLastSyncTime(0);
    restore(manager);

    assertEquals(2, app.userDatabase.countScores());
    assertEquals(1, app.userDatabase.loadWordData("abend").getRecallTrials(0));
    assertEquals(50, app.getListMerger().getScore());
    assertTrue(app.settings.getLastSyncTime() > 1);
  }

  @Test
  public void rankRequestFromAFreshDeviceLeavesTheBackupToRestore() throws Exception {
    // A cleared device with sync time 0 asks for its rank and gets NEED_SYNC_FIRST; the restore
    // that follows still brings back level 2 and score 70.
    UserDataManager manager = new UserDataManager(app);
    app.getListMerger().getUserDataBuilder().setLevel(2);
    backUp(manager, "anna@example.com", 70, 0, false);

    // The new device asks for its rank before its first sync, then signs in and restores.
    app.getListMerger().getUserDataBuilder().clear();
    app.settings.setLastSyncTime(0);
    manager.requestRankUpload(System.currentTimeMillis(), handler, false);
    Settle.settle(manager.taskQueue);
    restore(manager);

    assertEquals(List.of(UserDataManager.SyncResult.SUCCESS.val, UserDataManager.SyncResult.NEED_SYNC_FIRST.val), statuses);
    assertEquals(2, app.getListMerger().getUserDataBuilder().getLevel());
    assertEquals(70, app.getListMerger().getScore());
  }

  @Test
  public void fullBackupAlsoSendsWordsLearntBeforeTheLastBackup() throws Exception {
    // Every score row is dated to second 1, well before the backup date an hour ago, so only a
    // full backup includes the word. After deleting the rows, the restore must still return its
    // trial.
    app.userDatabase.recordRecallTrials("Guten Abend");
    Settle.settle(app.executor);
    ContentValues learntLongAgo = new ContentValues();
    learntLongAgo.put("time_seconds", 1);
    SQLiteDatabase sql = app.openOrCreateDatabase("UserData", 0, null);
    sql.update("Score", learntLongAgo, null, null);
    UserDataManager manager = new UserDataManager(app);
    backUp(manager, "learner@example.com", 50, System.currentTimeMillis() - 3600000, true);

    sql.delete("Score", null, null);
    app.settings.setLastSyncTime(0);
    restore(manager);
    assertEquals(List.of(UserDataManager.SyncResult.SUCCESS.val), statuses);
    assertEquals(1, app.userDatabase.loadWordData("abend").getRecallTrials(0));
  }

  @Test
  public void backupThatCannotReadItsTablesIsNotReportedDone() throws Exception {
    // A score row without byte data cannot be read. That backup must report NETWORK_ERROR and
    // leave the last backup date at 0.
    ContentValues withoutData = new ContentValues();
    withoutData.put("_id", "kaputt");
    withoutData.put("score", 5);
    app.openOrCreateDatabase("UserData", 0, null).insert("Score", null, withoutData);
    UserDataManager manager = new UserDataManager(app);
    backUp(manager, "learner@example.com", 50, 0, false);

    assertEquals(List.of(UserDataManager.SyncResult.NETWORK_ERROR.val), statuses);
    assertEquals(0, app.settings.getLastBackupDate());
  }

  @Test
  public void rankIsInterpolatedFromTheStoredSteps() throws Exception {
    // rank.bin holds a delimited rank message followed by an 8-byte long. The expected ranks fit
    // one stored step per 10 points above score 100: 137 lies 7/10 of the way from 130 (20) to 140
    // (10), giving 13. 105 falls between 50 and 40, giving 45; 90 keeps the current 50; 200 stops
    // at the last step, 10.
    User.UserRank rank = User.UserRank.newBuilder().setCurrentScore(100).setCurrentRank(50)
        .addScoreRank(40).addScoreRank(30).addScoreRank(20).addScoreRank(10).build();
    try (FileOutputStream out = new FileOutputStream(new File(app.getDir("user", 0), "rank.bin"))) {
      rank.writeDelimitedTo(out);
      out.write(ByteBuffer.allocate(8).putLong(1000L).array());
    }
    UserDataManager manager = new UserDataManager(app);
    manager.refresh();
    Settle.settle(manager.taskQueue);

    setScore(90);
    assertEquals(50, manager.getRank());
    setScore(105);
    assertEquals(45, manager.getRank());
    setScore(115);
    assertEquals(35, manager.getRank());
    setScore(137);
    assertEquals(13, manager.getRank());
    setScore(200);
    assertEquals(10, manager.getRank());
  }

  @Test
  public void missingAccountAndUnreachableServiceAreReported() throws Exception {
    // With no email set, the request reports ACCOUNT_MISSING. Then, with the backend stopped, a
    // backup reports NETWORK_ERROR.
    UserDataManager manager = new UserDataManager(app);
    manager.requestRankUpload(System.currentTimeMillis(), handler, false);
    Settle.settle();
    assertEquals(List.of(UserDataManager.SyncResult.ACCOUNT_MISSING.val), statuses);

    statuses.clear();
    backend.stop();
    backUp(manager, "learner@example.com", 10, 0, false);
    assertEquals(List.of(UserDataManager.SyncResult.NETWORK_ERROR.val), statuses);
  }

  @Test
  public void milestonesReachTheService() throws Exception {
    // The backend records milestones per email, in order. The second call, made after the backend
    // stops, reports false to its callback.
    app.settings.setEmail("learner@example.com");
    UserDataManager manager = new UserDataManager(app);
    List<Boolean> results = new ArrayList<>();
    manager.sendMilestone(List.of("words_50", "level_2"), results::add);
    Settle.settle(manager.taskQueue);
    assertEquals(List.of("words_50", "level_2"), backend.milestones.get("learner@example.com"));

    backend.stop();
    manager.sendMilestone(List.of("words_100"), results::add);
    Settle.settle(manager.taskQueue);
    assertEquals(List.of(true, false), results);
  }
}
