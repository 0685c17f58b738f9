/*
 * Keeps the user's server-side rank and backs up and restores user data through UserServiceClient,
 * running network work on taskQueue and reporting outcomes through Handler messages or callbacks.
 * refresh() loads settings into fields and, when taskQueue was null beforehand, queues loadRank(),
 * which reads the cached rank file or queues uploadRank() if there is none. uploadRank()
 * optionally packs changed tables and preferences into a base64 blob, sends it, parses the
 * returned UserRank, stores it in memory and hands it to saveRank(). getRank() interpolates a live
 * score against the cached rank table. checkRestoreAvailable() and restoreFromServer() pull tables
 * back, and rank, rankTimestamp, email and the two progress flags are shared between caller
 * threads and queued tasks.
 */
package com.landelor.database;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.common.io.BaseEncoding;
import com.google.protobuf.InvalidProtocolBufferException;
import com.landelor.AppConfig;
import com.landelor.AppContext;
import com.landelor.BaseActivity;
import com.landelor.User;
import com.landelor.UserSettings;
import com.melnotra.api.UserServiceClient;
import com.melnotra.model.BinaryDataResponse;
import com.melnotra.model.CheckForRestoreResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class UserDataManager extends BaseDataManager<UserServiceClient> {
  private static final String TAG = "UserDataManager";

  /** Interface for data push callback. */
  interface SyncCallback {
    /**
     * Called on the UI thread through taskQueue.executeOnUiThread, after both success and failure.
     */
    abstract void onResult(boolean success);
  }

  /** Result after an attempt to sync data. */
  public enum SyncResult {
    /**
     * Each val is sent as the what code of an empty Handler message, so receivers must compare
     * message codes against val.
     */
    SUCCESS(0),
    ALREADY_BACKED_UP(1),
    NETWORK_ERROR(2),
    SERVER_ERROR(3),
    IN_PROGRESS(4),
    NEED_SYNC_FIRST(5),
    ACCOUNT_MISSING(6),
    UNINITIALISED(7);

    public final int val;

    private SyncResult(int label) {
      this.val = label;
    }
  }

  /**
   * Replaced only by a response whose request timestamp is not older than rankTimestamp, so an
   * out-of-order older reply cannot overwrite a newer rank.
   */
  private User.UserRank rank;
  /**
   * Stays 0 until a rank is taken from the server or the file, and loadRank only uses the file
   * while it is still 0 or less.
   */
  private long rankTimestamp;
  /**
   * Wall-clock time of the last successful rank file write, used by saveRank to allow at most one
   * write per 60 seconds.
   */
  private long lastWriteTime;

  private int currentUnit;
  private int currentLesson;
  private String email;
  private String sdkVersion;
  private String appVersion;
  private Locale locale;
  /**
   * Set on the calling thread before the task is queued and cleared in the task's finally block,
   * so a second call in between sees IN_PROGRESS.
   */
  private boolean backupInProgress = false;
  private boolean restoreInProgress = false;

  public UserDataManager(AppContext app) {
    this(app, AndroidHttp.newCompatibleTransport());
  }

  public UserDataManager(AppContext app, HttpTransport transport) {
    super(app, transport);
    
    // Initial email from settings; network paths replace it with getAccountEmail() before use.
    email = app.getSettings().getEmail();
    locale = app.getTargetLocale();
  }

  @Override
  protected AbstractGoogleJsonClient.Builder createClientBuilder(
      HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
    return new UserServiceClient.Builder(transport, jsonFactory, initializer);
  }

  /**
   * Returns -1 when no rank is loaded or there is no ListMerger. refresh() may only queue
   * loadRank, so the first call can return -1 before the cached rank is read.
   */
  public int getRank() {
    int r = -1;
    refresh();
    final User.UserRank currentRank = rank;
    if (currentRank != null) {
      final ListMerger ud = app.getListMerger();
      if (ud != null) {
        final int currentScore = ud.getScore();
      // Interpolate.
      if (currentScore > currentRank.getCurrentScore()
          && currentRank.getScoreRankCount() != 0) {
        final int  differenceFromCurrent =
            currentScore - currentRank.getCurrentScore();
        // Each table entry covers 10 score points above the stored score. Example: stored score
        // 100, stored rank 50, table [45, 40, 35], live score 125 gives difference 25 and index 2,
        // so lower 40, upper 35, and r = 40 + (-5*5)/10 = 38 because integer division truncates
        // toward zero.
        final int scoreToFetch = differenceFromCurrent / 10;
        // Past the end of the table the last entry is used; a live score of 140 gives index 4,
        // which is at least 3 entries, so r = 35.
        if (scoreToFetch >= currentRank.getScoreRankCount()) {
          r = currentRank.getScoreRank(currentRank.getScoreRankCount() - 1);
        } else {
          // When scoreToFetch is 0, the lower bound is the stored current rank rather than a
          // table entry.
          final int lowerBound =
              scoreToFetch > 0
                  ? currentRank.getScoreRank(scoreToFetch - 1) :
                    currentRank.getCurrentRank();
          final int higherBound =
              currentRank.getScoreRank(scoreToFetch);
          // Multiplying before dividing keeps the remainder; with scores 100 and 105 the result is
          // 50 + (-5*5)/10 = 48.
          r = lowerBound
              + (higherBound - lowerBound)
                  * (differenceFromCurrent % 10) / 10;
        }
      } else {
        // A live score not above the stored score, or an empty table, gives the stored rank
        // unchanged.
        r = currentRank.getCurrentRank();
      }
      }
    }
    return r;
  }

  /**
   * Sends a message to say that the user has reached a milestone.
   */
  public void sendMilestone(final List<String> scores,
      final SyncCallback callback) {
    // Fills sdkVersion, appVersion, currentLesson, currentUnit and email, which the queued task
    // reads.
    refresh();
    taskQueue.execute(new Runnable() {
      @Override
      public void run() {
        email = getAccountEmail(true);
        boolean success = false;
        try{
          final UserServiceClient.AddUserMilestoneRequest r = client
              .addUserMilestone(
              // Nullable. But let's send an invalid address.
              email == null ? "-" : email,
              locale.getLanguage(),
              app.getLanguageConfig().displayLocale.getLanguage(),
              sdkVersion, appVersion,
              scores,
              currentLesson, currentUnit, System.currentTimeMillis());
          r.setLogId(app.getSettings().getLogId());
          r.execute();
          success = true;
        } catch (IOException e) {
          if (AppConfig.DEBUG) {
            Log.w(TAG, "Error sending milestone", e);
          }
        }
        // The result is copied into a final local so the anonymous UI-thread runnable can capture
        // it.
        final boolean callbackSuccess = success;
        taskQueue.executeOnUiThread(new Runnable() {
          @Override
          public void run() {
            callback.onResult(callbackSuccess);
          }
        });
      }
    });
  }

  /**
   * Requests the user's current rank.
   */
  private void scheduleRankUpload(long timestamp) {
    // Used when no rank file exists: no handler, so no result message, and only changed tables are
    // sent.
    requestRankUpload(timestamp, null, false);
  }

  /**
   * Gets the user's current rank.
   */
  public void requestRankUpload(long timestamp, Handler pleaseFill,
      boolean force) {
    // andSendData is always true here; force selects the full upload endpoint and sends every
    // table from time 0.
    uploadRank(timestamp, pleaseFill, true, force);
  }

  /**
   * Gets the user's current rank, backing up the user data if allowed.
   */
  private void uploadRank(final long timestamp, final Handler pleaseFill,
      final boolean andSendData, final boolean copyAllData) {
    if (AppConfig.DEBUG && app.getBackendUrl().length() < "http:// /".length()) {
      Log.w(TAG, "Ignoring short BE. Not set? " + app.getBackendUrl());
      return;
    }

    refresh();
    // With no account email nothing is sent and the handler gets ACCOUNT_MISSING.
    email = getAccountEmail(false);
    if (email == null) {
      Log.e(TAG, "Null email");
      app.getReporter().log(TAG, "Null email");
      if (pleaseFill != null) {
        pleaseFill.sendEmptyMessage(SyncResult.ACCOUNT_MISSING.val);
      }
      return;
    }
    
    if (app.getListMerger() == null) {
      Log.w(TAG, "Ignoring score because null");
      if (pleaseFill != null) {
        pleaseFill.sendEmptyMessage(SyncResult.UNINITIALISED.val);
      }
      return;
    }

    // Tables are copied only when no backup or restore is running, a sync has happened, and
    // isBackupDue() reports that the last backup is outside its window.
    final boolean copyTables = !backupInProgress
        && !restoreInProgress
        && app.getSettings().getLastSyncTime() > 0
        && andSendData
        && !isBackupDue();
    // When tables are not copied the handler learns why, but the rank request below is still sent.
    if (!copyTables && pleaseFill != null) {
      if (backupInProgress) {
        pleaseFill.sendEmptyMessage(SyncResult.IN_PROGRESS.val);
      } else if (restoreInProgress || app.getSettings().getLastSyncTime() <= 0) {
        pleaseFill.sendEmptyMessage(SyncResult.NEED_SYNC_FIRST.val);
      } else {
        pleaseFill.sendEmptyMessage(SyncResult.ALREADY_BACKED_UP.val);
      }
    }
    // Last backup date in seconds, narrowed to int, which selects the tables changed since then.
    final int fromDate =
        (int) (app.getSettings().getLastBackupDate() / 1000);
    final long sendTimestamp = app.getSettings().getLastSyncTime();
    // Captured before the upload, so the next incremental backup starts from when this one began.
    final long backupDate = System.currentTimeMillis();
    backupInProgress |= copyTables;
    final boolean wantParameters = copyTables;
    taskQueue.execute(new Runnable() {
      @Override
      public void run() {
        BinaryDataResponse response = null;
        BinaryDataResponse request = new BinaryDataResponse();
        final ListMerger ud = app.getListMerger();
        // Rebuilding from a built message gives a separate builder, so adding tables here leaves
        // the merger's own builder unchanged.
        final User.UserDataProto.Builder udpBuilder =
            User.UserDataProto.newBuilder(ud.getUserDataBuilder().build());
        request.setServerTimeMillis(System.currentTimeMillis());
        try {
          if (wantParameters) {
            try {
              // With copyAllData, every table is sent, from time 0. Otherwise only tables changed
              // since the last backup are sent.
              udpBuilder.addAllTable(
                  ud.getTablesSince(copyAllData ? 0 : fromDate));
              // Get preferences.
              addPreferences(udpBuilder);
            } catch (Exception e) {
              if (! (e instanceof IOException)) {
                // Only report exceptions that are not IO exceptions.
                app.getReporter().reportException(e, "Exception while backing up.");
              }
              // Rethrown so the outer catch sends NETWORK_ERROR and abandons the request.
              throw e;
            }
          }

          // The whole user-data proto travels as a base64 string inside the JSON request.
          request.setBlob(BaseEncoding.base64().encode(
              udpBuilder.build().toByteArray()));
          // Fetch response.
          final String targetLang = locale.getLanguage();
          final String sourceLang = app.getLanguageConfig().displayLocale.getLanguage();
          // The full endpoint takes the log id and last sync time as arguments; the incremental
          // one gets log id, source language and chat id through setters.
          if (copyAllData) {
            response = client.binaryDataFull(app.getSettings().getLogId(), email, targetLang, sourceLang,
                   sendTimestamp,  request).execute();
          } else {
            final UserServiceClient.BinaryDataRequest binaryDataRequest
                = client.binaryData(email, targetLang, request);
            binaryDataRequest.setLogId(app.getSettings().getLogId());
            binaryDataRequest.setSourceLang(sourceLang);
            // chatId is sent only once a previous response has supplied it.
            if (chatId != null) {
                binaryDataRequest.setChatId(chatId);
            }
            response =
                binaryDataRequest.execute();
          }
        } catch (Exception e) {
          Log.w(TAG, "Rank exception");
          if (AppConfig.DEBUG) {
            Log.w(TAG, "Rank exception", e);
          }
          if (e instanceof IOException) {
            // IO exceptions are not reported.
          } else {
            app.getReporter().reportException(e, "Rank exception");
          }
          if (pleaseFill != null) {
            pleaseFill.sendEmptyMessage(SyncResult.NETWORK_ERROR.val);
          }
          return;
        } finally {
          // Runs on every path, including when no tables were copied, so a later call can start a
          // new backup.
          backupInProgress = false;
        }
        // A missing response or blob is a SERVER_ERROR and leaves the cached rank untouched.
        if (response == null || response.getBlob() == null) {
          Log.w(TAG, "Null rank");
          if (pleaseFill != null) {
            pleaseFill.sendEmptyMessage(SyncResult.SERVER_ERROR.val);
          }
          return;
        }
        User.UserRank.Builder newRank =
            User.UserRank.newBuilder();
        boolean parsed = false;
        try {
          newRank.mergeFrom(response.getBlob());
          parsed = true;
        } catch (InvalidProtocolBufferException e) {
          Log.w(TAG, "Invalid response", e);
          app.getReporter().reportException(e, "Error fetching rank");
          return;
        } finally {
          // Only signalled when parsing did not complete.
          if (!parsed && wantParameters && pleaseFill != null) {
            pleaseFill.sendEmptyMessage(SyncResult.NETWORK_ERROR.val);
          }
        }
        // The backup date and SUCCESS are recorded only when tables were actually sent.
        if (wantParameters) {
          // Store the date that we calculated at the start.
          app.getSettings().setLastBackupDate(backupDate);
          if (pleaseFill != null) {
            pleaseFill.sendEmptyMessage(SyncResult.SUCCESS.val);
          }
        }
        if (rankTimestamp <= timestamp) {
          rankTimestamp = timestamp;
          rank = newRank.build();
        }
        
        if (newRank.hasChatId()) {
          chatId = newRank.getChatId();
        }

        // Uses the rank field, which may still be a newer rank if this response was stale.
        if (ud != null) {
          ud.setRank(rank.getCurrentRank());
        }
        // saveRank applies its own timestamp and 60-second checks, so not every response is
        // written.
        saveRank(timestamp, newRank);

      }
    });
  }

  /** Returns whether the last backup happened too recently to back up again. */
  private boolean isBackupDue() {
    // Window is 30 seconds in debug builds and 5 minutes otherwise; true means the last backup is
    // within it. Example: a release backup 2 minutes ago returns true, so uploadRank sends
    // ALREADY_BACKED_UP and copies no tables.
    boolean recent = true;
    final long lastBackupDate = app.getSettings().getLastBackupDate();
    if (AppConfig.DEBUG) {
      final long dateDelta = System.currentTimeMillis() - lastBackupDate;
      Log.i(TAG, "Time since last backup " + dateDelta
          + " because lastBackupDate " + lastBackupDate);
      recent = dateDelta
          < TimeUnit.SECONDS.toMillis(30);
    } else {
      recent = System.currentTimeMillis() - lastBackupDate
          < TimeUnit.MINUTES.toMillis(5);
    }
    return recent;
  }

  /**
   * Booleans are sent as int64 1 or 0; hasInstalled is added only when install info is non-empty
   * and is never sent as 0.
   */
  private void addPreferences(User.UserDataProto.Builder udpBuilder) {
    final UserSettings settings = app.getSettings();
    
    User.ColumnValue.Builder preference = User.ColumnValue.newBuilder();
    preference.setName("daily_word_day_num")
        .setInt64Value(settings.getDailyWordDayNum());
    udpBuilder.addPreferences(preference);
    preference = User.ColumnValue.newBuilder();
    preference.setName("daily_word_enabled")
        .setInt64Value(settings.isDailyWordEnabled() ? 1 : 0);
    udpBuilder.addPreferences(preference);

    preference = User.ColumnValue.newBuilder();
    preference.setName("music_on")
        .setInt64Value(settings.isMusicOn() ? 1 : 0);
    udpBuilder.addPreferences(preference);

    final String instalInfo = settings.getInstallInfo();
    if (instalInfo != null && !instalInfo.isEmpty()) {
      preference = User.ColumnValue.newBuilder();
      preference
          .setName("hasInstalled")
          .setInt64Value(1);
      udpBuilder.addPreferences(preference);
    }
  }

  /**
   * Synchronized with loadRank so the rank file is not read while being written. The file holds a
   * length-delimited UserRank followed by the request timestamp as 8 big-endian bytes.
   */
  private synchronized void saveRank(long timestamp,
      User.UserRank.Builder newRank) {
    // uploadRank sets rankTimestamp to this timestamp just before calling, so equality passes; the
    // write is skipped until 60 seconds after the last one.
    if (timestamp >= rankTimestamp
        && timestamp - lastWriteTime >= 60 * 1000) {
      final File dir = app.getDir("user", Context.MODE_PRIVATE);
      try {
        final FileOutputStream stream =
            new FileOutputStream(new File(dir, "rank.bin"));
        final User.UserRank nr = newRank.build();
        nr.writeDelimitedTo(stream);
        final ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.putLong(timestamp);
        stream.write(byteBuffer.array());
        stream.close();
        // Updated only after a successful write, so a failed write can be retried on the next
        // response.
        lastWriteTime = System.currentTimeMillis();
      } catch (IOException e) {
        if (AppConfig.DEBUG) {
          Log.w(TAG, "Could not write", e);
        }
      }
    }
  }

  private synchronized void loadRank() {
    final File dir = app.getDir("user", Context.MODE_PRIVATE);
    try {
      final File rankFile = new File(dir, "rank.bin");
      // With no cached file a rank upload is queued to fetch one from the server.
      if (!rankFile.exists()) {
        // Get rank.
        scheduleRankUpload(System.currentTimeMillis());
      } else {
        try (final FileInputStream stream = new FileInputStream(rankFile)) {
          final User.UserRank cachedRank =
              User.UserRank.parseDelimitedFrom(stream);
          final ByteBuffer byteBuffer = ByteBuffer.allocate(8);
          // Reads the 8-byte timestamp trailer that saveRank appends after the delimited message.
          stream.read(byteBuffer.array());
          final long cachedRankTimestamp = byteBuffer.getLong();
          // A rank already received from the server takes precedence over the file.
          if (rankTimestamp <= 0) {
            rank = cachedRank;
            rankTimestamp = cachedRankTimestamp;
          }
        }
      }
    } catch (IOException e) {
      if (AppConfig.DEBUG) {
        Log.w(TAG, "Could not read", e);
      }
    }
  }

  @Override
  public void refresh() {
    // Checked before super.refresh(): loadRank is queued only when taskQueue was null beforehand,
    // which is the first refresh.
    boolean needLoad = (taskQueue == null);
    super.refresh();
    if (email == null) {
      email = app.getSettings().getEmail();
    }
    if (needLoad) {
      taskQueue.execute(new Runnable() {
        @Override
        public void run() {
          loadRank();
        }
      });
    }
    // Lesson, unit and version fields are re-read on every refresh so queued requests send current
    // values.
    currentUnit = app.getSettings().getCurrentUnit();
    currentLesson = app.getSettings().getCurrentLesson();
    this.sdkVersion = "" + Build.VERSION.SDK_INT;
    this.appVersion = "" + app.getSettings().getAppVersion();
  }

  @Override
  public void release() {
    super.release();
  }

  /**
   * Returns false when a restore check is already running or there is no account; otherwise queues
   * the check and returns true at once, reporting progress through the activity's callbacks.
   */
  public boolean checkRestoreAvailable(final BaseActivity activity) {
    refresh();
    if (!restoreInProgress && getAccountEmail(false) != null) {
      restoreInProgress = true;
      // Held weakly so the pending task does not keep the activity from being collected.
      final WeakReference<BaseActivity> activityRef =
          new WeakReference<BaseActivity>(activity);
      taskQueue.execute(new Runnable() {
        @Override
        public void run() {
          try {
            // The last sync time tells the server what this device already has.
            final long backupDate = app.getSettings().getLastSyncTime();
            final UserServiceClient.CheckForRestoreRequest checkForRestoreRequest =
                client
                    .checkForRestore(email, backupDate, app.getSettings().getLogId(),
                        locale.getLanguage());
            checkForRestoreRequest.setSourceLang(
                app.getLanguageConfig().displayLocale.getLanguage());
            final CheckForRestoreResponse response =
                checkForRestoreRequest.execute();
            final BaseActivity confirmDialogCaller =
                activityRef.get();
            if (response != null && response.getAvailable()) {
              if (confirmDialogCaller != null) {
                confirmDialogCaller.onRestoreStarted();
              }
              try {
                // Restore runs on the task thread; its failures show an error on whichever
                // activity is current, via the UI thread.
                restoreFromServer();
              } catch (Exception e) {
                if (! (e instanceof IOException)) {
                  app.getReporter().reportException(e, "Error while restoring");
                }
                taskQueue.executeOnUiThread(new Runnable() {
                  public void run() {
                    final BaseActivity ui =
                        app.getCurrentActivity();
                    if (ui != null) {
                      ui.showError("Error connecting to the server.");
                    }
                  }
                });
              }
            } else {
              // Moving the sync time past its old value makes it positive even when it was 0,
              // which uploadRank requires before it copies tables.
              app.getSettings().setLastSyncTime(backupDate + 1);
              if (confirmDialogCaller != null) {
                confirmDialogCaller.onRestoreFinished();
              }
            }
            // Reached after both branches, but skipped when the check request throws an
            // IOException.
            app.getListMerger().onRestoreChecked();
          } catch (IOException e) {
            System.err.println(e);
            Log.w(TAG, "Check for restore data available Exception: ", e);
          } finally {
            // Cleared on every path, and onRestoreFinished is called for any activity still alive.
            restoreInProgress = false;
            final BaseActivity keepBlockedActivity = activityRef.get();
            if (keepBlockedActivity != null) {
              keepBlockedActivity.onRestoreFinished();
            }
          }
        }
      });
    } else {
      return false;
    }

    return true;
  }

  /**
   * Fetches every table with the current time, merges each table and then the whole proto into the
   * ListMerger, and records the server's time as the last sync time. Does nothing without a
   * ListMerger; IOExceptions reach the caller.
   */
  public void restoreFromServer() throws IOException {
    refresh();
    email = getAccountEmail(false);
    
    final ListMerger ud = app.getListMerger();
    if (ud != null) {
      UserServiceClient.GetTablesRequest getTablesRequest =
          client.getTables(System.currentTimeMillis(), email,
              app.getSettings().getLogId(), locale.getLanguage());
      getTablesRequest.setSourceLang(app.getLanguageConfig().displayLocale.getLanguage());
      BinaryDataResponse response = getTablesRequest.execute();
      User.UserDataProto dataProto =
          User.UserDataProto.parseFrom(response.getBlob());
      for (User.Table t : dataProto.getTableList()) {
        ud.mergeTable(t);
      }
      ud.mergeUserData(dataProto);
      // A positive sync time afterwards allows uploadRank to send table backups.
      app.getSettings().setLastSyncTime(response.getServerTimeMillis());
    }
  }
}
