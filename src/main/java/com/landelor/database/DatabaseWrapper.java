/*
 * An interface over SQLite-style calls: the two query calls return cursors, insertWithOnConflict
 * returns a row id, and the four transaction calls bracket a unit of work.
 */
package com.landelor.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * The database calls UserDatabase makes.
 */
public interface DatabaseWrapper {
    Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy);

    Cursor rawQuery(String sql, String[] selectionArgs);

    long insertWithOnConflict(String table, String nullColumnHack, ContentValues values,
            int conflictAlgorithm);

    /**
     * Callers pair each begin with endTransaction; with the SQLite implementation the changes are
     * kept only if setTransactionSuccessful came between them.
     */
    void beginTransaction();

    void beginTransactionNonExclusive();

    void setTransactionSuccessful();

    void endTransaction();
}
