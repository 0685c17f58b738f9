/*
 * Stores a learner's progress in a local SQLite database with two tables, Score and Quiz, each
 * keyed by a text _id and holding a protobuf blob in byte_data plus numeric columns used for
 * sorting and filtering. initialize must run first, because it sets the shared appContext and the
 * database wrapper that the other methods use. Word data, quiz results and one user-data record,
 * stored in Score under the reserved _id "UserDataProto", are read back by parsing the blob into a
 * builder. Writes use insert-or-replace, so each _id keeps one row. readRows and writeRows convert
 * table rows to and from User.TableRow messages, and many paths send SQLException to
 * reportDatabaseError, which shows toasts and reports.
 */
package com.landelor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteAccessPermException;
import android.database.sqlite.SQLiteBindOrColumnIndexOutOfRangeException;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteDatatypeMismatchException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteOutOfMemoryException;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;
import android.database.sqlite.SQLiteTableLockedException;
import android.os.Build;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.landelor.AppConfig;
import com.landelor.AppContext;
import com.landelor.LearnApplication;
import com.landelor.R;
import com.landelor.RateAppActivity;
import com.landelor.Score;
import com.landelor.ScoreCalculator;
import com.landelor.User;
import com.landelor.Workflow;
import com.landelor.daily.DailyPatterns;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

/**
 * Allows the user data to be saved and loaded from Sqlite cache. Queryable
 * data is saved into Score.
 */
public class UserDatabase {

	/**
	 * Supplies the locale, strings, toasts, reporter and background executor; it stays null until
	 * initialize runs.
	 */
	private AppContext appContext;
	/**
	 * Projection holding only the key column, so the cursor from queryScoresByTime carries row ids
	 * and nothing else.
	 */
	private static final String[] idColumns = new String[] {"_id"};
	/**
	 * Every query and write goes through this wrapper; initialize assigns it, and
	 * DatabaseHelper.onCreate also repoints it at the newly created database.
	 */
	private DatabaseWrapper database;

	public void initialize(LearnApplication appContext) {
		// appContext is set before the helper opens the database, because opening may run
		// onUpgrade, which reads user data and reports failures through appContext.
		this.appContext = appContext;
        DatabaseHelper databaseHelper = new DatabaseHelper(appContext);
        database = new SqliteDatabaseWrapper(databaseHelper.getReadableDatabase());
	}

	/**
	 * Reads only the first row of the cursor and merges its byte_data blob into the given builder.
	 * It returns null when there is no row or the blob is null, closes the cursor on both of those
	 * paths, and turns a blob that fails to parse into an IllegalStateException.
	 */
	private static <T extends GeneratedMessageLite.Builder<?, T>>
	    T readBuilder(Cursor rows, T builder) {
    	rows.moveToFirst();
    	T result;
    	// On an empty result moveToFirst fails and leaves the cursor off any row, so this check
    	// sends that case to the null result.
    	if (!rows.isAfterLast() && !rows.isBeforeFirst()) {
            byte[] byteData = rows.getBlob(rows.getColumnIndex("byte_data"));
            if (byteData != null) {
                try {
                    builder.mergeFrom(byteData);
                } catch (InvalidProtocolBufferException e) {
                    throw new IllegalStateException(e);
                }
                result = builder;
            } else {
                result = null;
            }
    		rows.close();
    	} else {
    		rows.close();
    		result = null;
    	}
    	return result;
    }

    /**
     * Chooses a toast for some SQLite failure types. For example, SQLiteFullException shows
     * out_of_space, and disk, permission or open failures show storage_mounted_properly. Abort,
     * constraint, lock and similar types show nothing. After the toast step the exception goes to
     * the reporter.
     */
    private void reportDatabaseError(SQLException e) {
        if (e instanceof SQLiteAbortException) {
            // Ignore
        } else if (e instanceof SQLiteDoneException) {
            // Ignore
        } else if (e instanceof SQLiteFullException) {
            appContext.showToast(appContext.getString(R.string.out_of_space), 1);
        } else if (e instanceof SQLiteConstraintException) {
            // Ignore
        } else if (e instanceof SQLiteDatabaseCorruptException) {
            appContext.showToast(appContext.getString(
                R.string.sql_data_corrupt_message), 1);
        }
        // Anything thrown while showing these toasts is swallowed, so the report below still runs.
        try {
            if (e instanceof SQLiteAccessPermException) {
                appContext.showToast(appContext.getString(
                    R.string.storage_mounted_properly), 1);
            } else if (e instanceof SQLiteBindOrColumnIndexOutOfRangeException) {
                // Ignore
            } else if (e instanceof SQLiteBlobTooBigException) {
                // Ignore
            } else if (e instanceof SQLiteCantOpenDatabaseException) {
                appContext.showToast(appContext.getString(
                    R.string.storage_mounted_properly), 1);
            } else if (e instanceof SQLiteDatabaseLockedException) {
                // Ignore
            } else if (e instanceof SQLiteDatatypeMismatchException) {
                // Ignore
            } else if (e instanceof SQLiteDiskIOException) {
                appContext.showToast(appContext.getString(
                    R.string.storage_mounted_properly), 1);
            } else if (e instanceof SQLiteOutOfMemoryException) {
                appContext.showToast(appContext.getString(R.string.out_of_memory), 1);
            } else if (e instanceof SQLiteReadOnlyDatabaseException) {
                // Ignore
            } else if (e instanceof SQLiteTableLockedException) {
                // Ignore
            }
        } catch (Exception ignored) {
        }
        // Holds the top stack frame, so the report message names where the failure was raised; it
        // stays empty when the trace has no frames.
        String at = "";
        if (e.getStackTrace().length > 0) { 
            at = e.getStackTrace()[0].toString();
        }
        appContext.getReporter().reportException(e, "UserDatabase exception " + at);
    }

	/**
	 * The word is lowercased with the app locale to match the ids that toContentValues writes, so
	 * "Hola" looks up "hola". Returns null on a query error, a null cursor, a missing row or a
	 * null blob.
	 */
	public Score.WordData.Builder loadWordData(String word) {
        String[] selectionArgs = new String[] { word.toLowerCase(appContext.getLocale()) };
        String selection = "_id=?";
        Score.WordData.Builder result;
        Cursor rows;
        try {
            rows = database.query(
                    "Score", null, selection, selectionArgs, null, null, null);
        } catch (SQLException e) {
            reportDatabaseError(e);
            return null;
        }
        if (rows != null) {
            result = readBuilder(rows, Score.WordData.newBuilder());
        } else {
            result = null;
        }
    	return result;
	}

    /**
     * Writes every row inside one transaction. If an exception escapes before
     * setTransactionSuccessful, endTransaction in the finally block rolls the whole batch back.
     * Table names other than Score and Quiz write nothing.
     */
    void writeRows(List<User.TableRow> rows, String table) {
        database.beginTransaction();
        try {
            for (User.TableRow row: rows) {
                ContentValues values = new ContentValues();
                values.put("_id", row.getRowId());
                // The Score branch takes the numeric mastery, pronunciation, score and
                // time_seconds columns plus the byte_data blob; any other column name is logged
                // and left out.
                if (table.equals("Score")) {
                    for (User.ColumnValue colValue: row.getColumnValueList()) {
                        if (colValue.getName().equals("mastery")) {
                            values.put("mastery", colValue.getInt64Value());
                        } else if (colValue.getName().equals("pronunciation")) {
                            values.put("pronunciation", colValue.getInt64Value());
                        } else if (colValue.getName().equals("score")) {
                            values.put("score", colValue.getInt64Value());
                        } else if (colValue.getName().equals("time_seconds")) {
                            values.put("time_seconds", colValue.getInt64Value());
                        } else if (colValue.getName().equals("byte_data")) {
                            values.put("byte_data", colValue.getByteArrayValue().toByteArray());
                        }  else {
                            Log.e("UDB", "Unknown col " + colValue.getName());
                        }
                        // The replace runs after each column with the values gathered so far, so
                        // the last replace for a row carries every recognised column.
                        database.insertWithOnConflict("Score", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                } else if (table.equals("Quiz")) {
                    // The Quiz branch takes only score, time_seconds and byte_data, matching the
                    // Quiz table schema.
                    for (User.ColumnValue colValue: row.getColumnValueList()) {
                        if (colValue.getName().equals("score")) {
                            values.put("score", colValue.getInt64Value());
                        } else if (colValue.getName().equals("time_seconds")) {
                            values.put("time_seconds", colValue.getInt64Value());
                        } else if (colValue.getName().equals("byte_data")) {
                            values.put("byte_data", colValue.getByteArrayValue().toByteArray());
                        } else {
                            Log.e("UDB", "Unknown qcol " + colValue.getName());
                        }
                        database.insertWithOnConflict("Quiz", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Turns each SQL row into a TableRow with one ColumnValue per recognised column. sinceSeconds
     * above zero limits rows to time_seconds >= sinceSeconds; zero or below reads the whole table.
     * When withoutScoreDivision is false, the score column is dropped. When it is true, score is
     * kept and a row is returned only if it had a score column.
     */
    List<User.TableRow> readRows(String tableName, boolean withoutScoreDivision, int sinceSeconds) {
        List<User.TableRow> rows = new ArrayList<User.TableRow>();
        Cursor sqlRows;
        if (sinceSeconds > 0) {
            // tableName is placed into the SQL text unquoted, so callers pass one of the table
            // names created in DatabaseHelper.
            sqlRows = database.rawQuery("select * from " + tableName + " where time_seconds >= " +
                    sinceSeconds, null);
        } else {
            sqlRows = database.rawQuery("select * from " + tableName, null);
        }
        if (sqlRows != null) {
            // If the result is empty, moveToFirst leaves the cursor past the end, so the loop
            // below does not run.
            sqlRows.moveToFirst();
        }
        while (sqlRows != null && !sqlRows.isAfterLast() && !sqlRows.isBeforeFirst()) {
            User.TableRow.Builder tableRow = User.TableRow.newBuilder();
            boolean hasScore = false;
            int score = 0;
            String rowId = null;
            for (String col: sqlRows.getColumnNames()) {
                int colIndex = sqlRows.getColumnIndex(col);
                User.ColumnValue colProto = null;
                if (col.equals("score") || col.equals("mastery")
                        || col.equals("pronunciation")
                        || col.equals("time_seconds")) {
                    // The numeric columns are read as int and stored in the int64 field of the
                    // column value.
                    int val = sqlRows.getInt(colIndex);
                    colProto = User.ColumnValue.newBuilder().setName(col).setInt64Value(val).build();
                    if (col.equals("score")) {
                        if (!withoutScoreDivision) {
                            colProto = null;
                        } else {
                            score = val;
                            hasScore = true;
                        }
                    }
                } else if (col.equals("_id")) {
                    // The _id column is required; a null id aborts the whole read with an
                    // IllegalStateException.
                    rowId = sqlRows.getString(colIndex);
                    if (rowId == null) {
                        throw new IllegalStateException("No row id found for " + tableName);
                    }
                    tableRow.setRowId(rowId);
                } else if (col.equals("byte_data")) {
                    byte[] blob = sqlRows.getBlob(colIndex);
                    if (blob == null) {
                        throw new IllegalStateException("Null bytes in row " + tableRow.getRowId());
                    }
                    // The blob is copied into a ByteString so the protobuf value does not depend
                    // on the cursor's array.
                    ByteString byteString = ByteString.copyFrom(blob);
                    colProto = User.ColumnValue.newBuilder().setName(col).setByteArrayValue(byteString).build();
                } else {
                    Log.w("UDB", "Ignoring row/col " + col);
                }
                if (colProto != null) {
                    tableRow.addColumnValue(colProto);
                }
            }
            // Keeps the row unless it is the user-data record, has no score when scores are
            // wanted, or is a daily id whose score is 0. For example, with withoutScoreDivision
            // true, a row "casa" with score 0 is kept, while a row matching DAILY_ID_PATTERN with
            // score 0 is skipped.
            if ((hasScore || !withoutScoreDivision) && rowId != null
                    && !rowId.equals("UserDataProto")
                    && (!rowId.matches(DailyPatterns.DAILY_ID_PATTERN) || score != 0)) {
                rows.add(tableRow.build());
            } else if (AppConfig.DEBUG) {
                if (!rowId.matches(DailyPatterns.DAILY_ID_PATTERN) || score != 0) {
                    Log.e("UDB", "Without score [" + tableRow.getRowId() + "] " + tableRow.getColumnValueCount());
                }
            }
            sqlRows.moveToNext();
        }
        if (sqlRows != null) {
            sqlRows.close();
        }
        return rows;
    }

    /**
     * Looks up each word with its own query, reusing one argument array. Words are matched as
     * given, without the lowercasing loadWordData applies. Words with no row are skipped, so the
     * list can be shorter than the set. A query error stops the loop and returns what was found so
     * far.
     */
    public List<Score.WordData.Builder> loadWordDataBatch(Set<String> words) {
        List<Score.WordData.Builder> result = new ArrayList<Score.WordData.Builder>();
        String selection = "_id=?";
        String[] selectionArgs = new String[1];
        for (String word : words) {
            selectionArgs[0] = word;
            Score.WordData.Builder wordData;
            Cursor rows;
            try {
                rows = database.query(
                        "Score", null, selection, selectionArgs, null, null, null);
            } catch (SQLException e) {
                reportDatabaseError(e);
                return result;
            }
            if (rows != null) {
                wordData = readBuilder(rows, Score.WordData.newBuilder());
                if (wordData != null) {
                    result.add(wordData);
                }
            }
        }
        return result;
    }

    /**
     * The quiz id is matched exactly. Returns null on a query error, a null cursor, a missing row
     * or a null blob.
     */
    public Score.QuizData.Builder loadQuizData(String quizId) {
        String[] selectionArgs = new String[] { quizId };
        String selection = "_id=?";
        Score.QuizData.Builder result;
        Cursor rows;
        try {
            rows = database.query(
                    "Quiz", null, selection, selectionArgs, null, null, null);
        } catch (SQLException e) {
            reportDatabaseError(e);
            return null;
        }
        if (rows != null) {
            result = readBuilder(rows, Score.QuizData.newBuilder());
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Only quizzes that carry a phrase option update per-word statistics.
     */
    private void addPhraseOptionTrials(Score.QuizData quiz, int pronCorrect, int trials) {
        if (quiz.hasPhraseOption()) {
            recordPhraseOption(quiz.getPhraseOption(), pronCorrect, trials);
        }
    }

    /**
     * Lowercases with the app locale, then splits on AppConfig.WORD_DELIMS; delimiters are not
     * returned, and an empty phrase gives an empty list.
     */
    private List<String> tokenize(String phrase) {
        String phraseLower = phrase.toLowerCase(appContext.getLocale());
        StringTokenizer toker = new StringTokenizer(phraseLower, AppConfig.WORD_DELIMS);
        List<String> tokens = new ArrayList<String>();
        while (toker.hasMoreTokens()) {
            String token = toker.nextToken();
            tokens.add(token);
        }
        return tokens;
    }

    /**
     * Counts the rows of report 4, which is every Score row except the user-data record.
     */
    public int countScores() {
        Cursor scores = queryReport(4);
        int result = scores.getCount();
        scores.close();
        return result;
    }

    /**
     * Report 1 lists all words by pronunciation, highest first. Report 2 lists mastery above 700,
     * and report 3 lists mastery above 500 up to and including 700, both highest first. Report 4
     * lists all words by mastery, ascending. Any other type throws, and the caller must close the
     * returned cursor.
     */
    public Cursor queryReport(int reportType) {
        Cursor result;
        switch(reportType) {
        case 1:
            // COLLATE NOCASE makes the exclusion ignore case, so an id such as "userdataproto" is
            // left out as well.
            result = database.query(
                "Score", null, "_id != 'UserDataProto' COLLATE NOCASE", null, null, null,
                "pronunciation DESC");
            break;
        case 2:
            result = database.query(
                "Score", null, "_id != 'UserDataProto' AND mastery > 700.0", null, null, null,
                "mastery DESC");
            break;
        case 3:
            result = database.query(
                "Score", null, "_id != 'UserDataProto' AND mastery > 500.0 AND mastery <= 700.0", null, null,
                null, "mastery DESC");
            break;
        case 4:
            result = database.query(
                "Score", null, "_id != 'UserDataProto' COLLATE NOCASE", null, null, null,
                "mastery");
            break;
        default:
            throw new IllegalStateException("Unknown report type " + reportType);
        }
        return result;
    }

    /**
     * Takes the words from the correct meaning option when the language is reversed, otherwise
     * from the phrase. For each token it loads or creates WordData, appends trial values,
     * recomputes the derived columns and replaces the row. Example: with mustSpeak false, pronoun
     * 0 and two meaning options without mask, only a meaning trial equal to trials is added.
     */
    private void recordPhraseOption(Workflow.PhraseOptionProto phraseOption, int pronoun, int trials) {
        List<String> tokens = tokenize(
            phraseOption.getIsLanguageReversed() ?
                    phraseOption.getPhraseMeaningOption(phraseOption.getCorrectOption()) :
                        phraseOption.getPhrase());
        // A SQLException stops the remaining tokens and is reported here instead of reaching the
        // caller; tokens already written stay written.
        try {
            for (String token : tokens) {
                Score.WordData.Builder wordData = loadWordData(token);
                if (wordData == null) {
                    wordData = Score.WordData.newBuilder();
                    wordData.setWord(token);
                }
                if (phraseOption.getMustSpeak()) {
                    wordData.addPronunciationTrials(pronoun);
                    if (phraseOption.getIsLanguageReversed()) {
                        wordData.addRecallTrials(pronoun);
                    }
                } else if (pronoun != 0) {
                    wordData.addPronunciationTrials(pronoun);
                }
                // Meaning trials are recorded only when there was more than one option to choose
                // from; masked quizzes count as listening trials too.
                if (phraseOption.getPhraseMeaningOptionCount() > 1) {
                    if (phraseOption.getMask()) {
                        wordData.addListeningTrials(trials);
                        wordData.addMeaningTrials(trials);
                    } else {
                        wordData.addMeaningTrials(trials);
                    }
                }
                ContentValues values = toContentValues(wordData.build());
                database.insertWithOnConflict("Score", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } catch (SQLException e) {
            reportDatabaseError(e);
        }
    }

    /**
     * Runs on the background executor. Each token in the phrase gets one recall trial and one
     * pronunciation trial, each valued 1, and the word row is recomputed and replaced.
     */
    void recordRecallTrials(final String reverseLanguageTranslation) {
        appContext.getBackgroundExecutor().execute(new Runnable() {
            public void run() {
                List<String> tokens = tokenize(reverseLanguageTranslation);
                try {
                    for (String token : tokens) {
                        Score.WordData.Builder wordData = loadWordData(token);
                        if (wordData == null) {
                            wordData = Score.WordData.newBuilder();
                            wordData.setWord(token);
                        }
                        wordData.addRecallTrials(1);
                        wordData.addPronunciationTrials(1);
                        ContentValues values = toContentValues(wordData.build());
                        database.insertWithOnConflict("Score", null, values,
                            SQLiteDatabase.CONFLICT_REPLACE);
                    }
                } catch (SQLException e) {
                    reportDatabaseError(e);
                }
            }
        });
    }

    /**
     * Replaces each quiz row with only its id and blob. REPLACE deletes the old row first, so
     * score and time_seconds in the new row are NULL.
     */
    void saveQuizzes(final List<Score.QuizData> quizzes) {
        appContext.getBackgroundExecutor().execute(new Runnable() {
            public void run() {
                // From SDK 13 up the non-exclusive form is used; older devices fall back to the
                // exclusive beginTransaction.
                if (Build.VERSION.SDK_INT >= 13) {
                    database.beginTransactionNonExclusive();
                } else {
                    database.beginTransaction();
                }
                try {
                    for (Score.QuizData quiz : quizzes) {
                        ContentValues values = new ContentValues();
                        values.put("_id", quiz.getId());
                        values.put("byte_data", quiz.toByteArray());
                        database.insertWithOnConflict("Quiz", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                    database.setTransactionSuccessful();
                } catch (SQLException e) {
                    reportDatabaseError(e);
                    // The success flag is never set on this path, so endTransaction in the finally
                    // block rolls back every quiz in the batch.
                    return;
                } finally {
                    database.endTransaction();
                }
            }
        });
    }

    /**
     * Stores the quiz with its score and the current time, then updates the statistics of the
     * quiz's words, all in one transaction on the background executor.
     */
    public void saveQuizResult(final Score.QuizData quiz, final int pronoun, final int trials) {
        appContext.getBackgroundExecutor().execute(new Runnable() {
            public void run() {
                ContentValues values = new ContentValues();
                values.put("_id", quiz.getId());
                values.put("byte_data", quiz.toByteArray());
                values.put("score", quiz.getScore());
                // Stores seconds, not milliseconds: 1,700,000,000,123 ms divided by 1000 gives
                // 1,700,000,000.
                values.put("time_seconds", System.currentTimeMillis() / 1000L);
                if (Build.VERSION.SDK_INT >= 13) {
                    database.beginTransactionNonExclusive();
                } else {
                    database.beginTransaction();
                }
                try {
                    database.insertWithOnConflict("Quiz", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    addPhraseOptionTrials(quiz, pronoun, trials);
                    database.setTransactionSuccessful();
                } catch (SQLException e) {
                    reportDatabaseError(e);
                    return;
                } finally {
                    database.endTransaction();
                }
            }
        });
    }

    /**
     * Uses the default form: it stamps the current time and lowercases the id with the app locale.
     */
    private ContentValues toContentValues(final Score.WordData wordData) {
        return toContentValues(wordData, false, appContext.getLocale());
    }

    /**
     * The id is the lowercased word, and mastery and pronunciation come from ScoreCalculator so
     * reports can filter and sort in SQL without parsing blobs. When minute is true, time_seconds
     * is left out.
     */
    private ContentValues toContentValues(final Score.WordData wordData, boolean minute, Locale locale) {
        ContentValues values = new ContentValues();
        values.put("_id", wordData.getWord().toLowerCase(locale));
        values.put("byte_data", wordData.toByteArray());
        values.put("score", wordData.getScore());
        if (!minute) {
            values.put("time_seconds", System.currentTimeMillis() / 1000L);
        }
        ScoreCalculator calculator = new ScoreCalculator(wordData);
        values.put("mastery", calculator.getMastery());
        values.put("pronunciation", calculator.getPronunciation());
        return values;
    }

    /**
     * Stamps the record with the current time in seconds.
     */
    void saveUserData(User.UserDataProto userData) {
        writeUserData(userData, System.currentTimeMillis() / 1000L, database);
    }

    /**
     * The value given as modifiedMillis is stored in time_seconds; both callers pass seconds.
     * Taking the wrapper as a parameter lets onUpgrade write through the database being upgraded.
     * Errors are reported, not thrown.
     */
    private void writeUserData(User.UserDataProto userData, long modifiedMillis,
        DatabaseWrapper db) {
        ContentValues values = new ContentValues();
        values.put("_id", "UserDataProto");
        values.put("byte_data", userData.toByteArray());
        values.put("time_seconds", modifiedMillis);
        try {
            db.insertWithOnConflict("Score", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLException e) {
            reportDatabaseError(e);
        }
    }

    BuilderTimePair<User.UserDataProto.Builder, Long> getUserData() {
        return readUserData(database);
    }

    /**
     * Returns null only when the cursor is null. The time is -1 when no record exists, and the
     * builder is null when there is no row or the blob is null. Any exception during the
     * single-piece read switches to the chunked reader.
     */
    private BuilderTimePair<User.UserDataProto.Builder, Long> readUserData(DatabaseWrapper db) {
        BuilderTimePair<User.UserDataProto.Builder, Long> row = null;
        String[] selectionArgs = new String[] { "UserDataProto" };
        String selection = "_id=?";
        Cursor result = db.query(
            "Score", null, selection, selectionArgs, null, null, null);
        if (result != null) {
            try {
                result.moveToFirst();
                long time;
                if (result.isAfterLast() || result.isBeforeFirst()) {
                    time = -1;
                } else {
                    // The time is read before readBuilder runs, because readBuilder closes the
                    // cursor.
                    time = result.getLong(result.getColumnIndex("time_seconds"));
                }
                row = BuilderTimePair.of(readBuilder(result, User.UserDataProto.newBuilder()), time);
            } catch (Exception any) {
                appContext.getReporter().logEvent("Initialization", any.getMessage());
                // The failed cursor is closed before the chunked reader opens new queries.
                result.close();
                row = readUserDataSplit(db, selectionArgs);
            }
        }
        return row;
    }

    /**
     * Reads the user data blob in chunks of one million bytes, for when it is
     * too large to be read in one piece.
     */
    private BuilderTimePair<User.UserDataProto.Builder, Long> readUserDataSplit(DatabaseWrapper db, String[] selectionArgs) {
        appContext.getReporter().session.log.append("Reading split");
        Cursor lengthCursor = db.rawQuery("SELECT length(byte_data)"
            + " FROM Score"
            + " WHERE _id=?", selectionArgs);
        lengthCursor.moveToFirst();
        // The blob's length in bytes sizes the buffer that the chunks are copied into.
        int length = lengthCursor.getInt(0);
        lengthCursor.close();
        appContext.getReporter().session.log.append("Reading split " + length);
        byte[] allBytes = new byte[length];
        int chunkSize = 1000000;
        // SQL substr positions start at 1, so offset starts at 1 and each chunk is written at
        // offset - 1. For a length of 2,500,000, the reads start at 1, at 1,000,001, and at
        // 2,000,001. The last read omits the length argument because 2,000,001 + 1,000,000 exceeds
        // the total, so it reads the remaining 500,000 bytes.
        int offset = 1;
        while (offset <= length) {
            Cursor readChunks = db.rawQuery("SELECT substr(byte_data"
                + ", " + (offset + chunkSize > length ? "" + offset : offset + ", " + chunkSize)
                + ") FROM Score"
                + " WHERE _id=?", selectionArgs);
            readChunks.moveToFirst();
            byte[] thisChunk = readChunks.getBlob(0);
            readChunks.close();
            for (int i = 0; i < thisChunk.length; i++) {
                allBytes[offset + i - 1] = thisChunk[i];
            }
            offset += chunkSize;
        }
        User.UserDataProto.Builder userBuilder = User.UserDataProto.newBuilder();
        try {
            userBuilder.mergeFrom(allBytes);
        } catch (InvalidProtocolBufferException e) {
            appContext.getReporter().logEvent("Initialization", "Could not parse split " + e.getMessage());
            throw new IllegalStateException(e);
        }
        // The game and task score lists are passed through ListMerger.merge with an empty second
        // list, and the result replaces the originals in the builder.
        List existingGames = userBuilder.getGameScoreList();
        List allGames = ListMerger.merge(existingGames, new ArrayList());
        userBuilder.clearGameScore();
        userBuilder.addAllGameScore(allGames);

        List existingTasks = userBuilder.getTaskScoreList();
        List allTasks = ListMerger.merge(existingTasks, new ArrayList());
        userBuilder.clearTaskScore();
        userBuilder.addAllTaskScore(allTasks);
        appContext.getReporter().session.log.append("Reading splituser done");

        // The save time is read in its own query, because the chunk queries select only byte_data.
        Cursor lastMod = db.rawQuery("SELECT time_seconds" +
                " FROM Score"
                + " WHERE _id=?", selectionArgs);
        lastMod.moveToFirst();
        long saveTime = lastMod.getLong(0);
        lastMod.close();
        appContext.getReporter().session.log.append("Reading split done");
        // Five seconds later the app's ListMerger, if there is one, is started on the background
        // executor.
        appContext.getBackgroundExecutor().executeDelayed(new Runnable() {
            @Override
            public void run() {
                ListMerger lr = appContext.getListMerger();
                if (lr != null) {
                    lr.start();
                }
            }
        }, 5000L);
        return BuilderTimePair.of(userBuilder, saveTime);
    }

    /**
     * Opens the "UserData" database at AppConfig.DB_VERSION and creates or upgrades the Score and
     * Quiz tables.
     */
    public class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(LearnApplication context) {
            super(context, "UserData", null, AppConfig.DB_VERSION);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Score holds both the word rows and the user-data record; Quiz holds one row per quiz
            // id.
            db.execSQL("CREATE TABLE Score(_id TEXT PRIMARY KEY,mastery INTEGER,pronunciation INTEGER,"
                    + "score INTEGER,time_seconds INTEGER,byte_data BLOB)");
            db.execSQL("CREATE TABLE Quiz(_id TEXT PRIMARY KEY,score INTEGER,time_seconds INTEGER,"
                    + "byte_data BLOB)");
            // Repoints the shared wrapper at the database being created.
            database = new SqliteDatabaseWrapper(db);
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading from version 1 drops all data and recreates empty tables, so the user-data
            // step below finds no record.
            if (oldVersion == 1 && newVersion >= 2) {
                String dropScore = "DROP TABLE Score";
                db.execSQL(dropScore);
                String dropQuiz = "DROP TABLE Quiz";
                db.execSQL(dropQuiz);
                onCreate(db);
            }
            DatabaseWrapper wrapper = new SqliteDatabaseWrapper(db);
            // From version 2 or earlier, the stored user data is upgraded in place and rewritten
            // with its original save time.
            if (oldVersion <= 2) {
                BuilderTimePair<User.UserDataProto.Builder, Long> userData = readUserData(wrapper);
                if (userData != null && userData.first != null) {
                    User.UserDataProto.Builder builder = userData.first;
                    UserDataUpgrader.upgrade(oldVersion, newVersion, builder);
                    db.beginTransaction();
                    UserDatabase.this.writeUserData(builder.build(), userData.second, wrapper);
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            } else if (oldVersion == 3) {
                BuilderTimePair<User.UserDataProto.Builder, Long> userData = readUserData(wrapper);
                if (userData != null && userData.first != null) {
                    try {
                        User.UserDataProto.Builder builder = userData.first;
                        if (builder.getLevel() == 3 && builder.getActivity() >= 9) {
                            RateAppActivity.markAlreadyRated((LearnApplication) appContext);
                        }
                    } catch (Exception any) {
                        appContext.getReporter().reportException(any, "Database upgrade failed while marking already rated");
                    }
                }
            }
        }
    }

    /**
     * Builds an IN list of quoted literals, doubling single quotes, so it's becomes 'it''s'. At
     * least one id is required, because quizIds[0] is read directly.
     */
    public Cursor queryQuizzesByIds(String ... quizIds) {
        StringBuffer quizIdArgs = new StringBuffer("('" + quizIds[0].replace("'", "''") + "'");
        for (String quizId: quizIds) {
            quizIdArgs.append(",'").append(quizId.replace("'", "''")).append('\'');
        }
        quizIdArgs.append(')');
        return database.query("Quiz", null, "_id IN " + quizIdArgs.toString(),
            null, null, null, null);
    }

    /**
     * Returns only the ids of word rows, newest first by time_seconds.
     */
    public Cursor queryScoresByTime() {
        return database.query("Score", idColumns, "_id != 'UserDataProto' COLLATE NOCASE", null, null, null,
                "time_seconds DESC");
    }

    /**
     * Selects quizzes whose time_seconds is an exact multiple of secondsDivisor, or whose score is
     * below 10, newest first. For example, a divisor of 60 keeps times such as 1,200 and drops
     * 1,230 unless its score is under 10.
     */
    public List<Workflow.PhraseOptionProto> queryQuizzesBefore(int secondsDivisor) {
        Cursor cursor =
                database.query("Quiz", null, "time_seconds % "
                    + secondsDivisor + " = 0 OR score < 10",
                    null, null, null, "time_seconds desc");
        return readPhraseOptions(cursor);
	}

	  /**
	   * The cursor starts before the first row, so the first moveToNext lands on row one. Rows
	   * with a null blob or no phrase option are skipped, a blob that fails to parse throws, and a
	   * null cursor gives null.
	   */
	  private List<Workflow.PhraseOptionProto> readPhraseOptions(Cursor cursor) {
        List<Workflow.PhraseOptionProto> quizzes;
        if (cursor != null) {
            quizzes = new ArrayList<Workflow.PhraseOptionProto>();
            for (cursor.moveToNext(); !cursor.isAfterLast() && !cursor.isBeforeFirst(); cursor.moveToNext()) {
                int byteColIndex = cursor.getColumnIndex("byte_data");
                byte[] byteData = cursor.getBlob(byteColIndex);
                if (byteData != null) {
                    try {
                        Score.QuizData.Builder quizData = Score.QuizData.newBuilder();
                        quizData.mergeFrom(byteData);
                        if (quizData.hasPhraseOption()) {
                            Workflow.PhraseOptionProto phraseOption = quizData.getPhraseOption();
                            quizzes.add(phraseOption);
                        }
                    } catch (InvalidProtocolBufferException exception) {
                        throw new IllegalStateException(exception);
                    }
                }
            }
            cursor.close();
        } else {
            quizzes = null;
        }
        return quizzes;
    }

    /**
     * Matches ids that start with prefix. Underscores are escaped with a backslash so they match
     * literally, and quotes are doubled, so a_b becomes like 'a\_b%' ESCAPE '\'. quoteReplacement
     * keeps replaceAll from treating the backslash as special.
     */
    public List<Workflow.PhraseOptionProto> queryQuizzesByPrefix(String prefix) {
	  	String selection = "Select * from Quiz"
		  		+ " where _id like '" + prefix.replaceAll("_", Matcher.quoteReplacement("\\_")).replace("'", "''") + "%' ESCAPE '\\'";
		return readPhraseOptions(database.rawQuery(selection, null));
	}
}
