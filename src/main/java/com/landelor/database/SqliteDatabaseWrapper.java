/*
 * Implements DatabaseWrapper by forwarding every call unchanged to the one SQLiteDatabase given at
 * construction, so return values, cursors and exceptions are those of the platform class.
 */
package com.landelor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Hands each call on to the device's SQLite database.
 */
public class SqliteDatabaseWrapper implements DatabaseWrapper {
    private final SQLiteDatabase database;

    public SqliteDatabaseWrapper(SQLiteDatabase database) {
        this.database = database;
    }

    @Override
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        // selectionArgs fill the ? placeholders of sql in order.
        return database.rawQuery(sql, selectionArgs);
    }

    @Override
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values,
            int conflictAlgorithm) {
        // Returns the new row id, or -1 on error, as SQLiteDatabase does; conflictAlgorithm takes
        // SQLiteDatabase's CONFLICT_ constants.
        return database.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    @Override
    public void beginTransaction() {
        database.beginTransaction();
    }

    @Override
    public void beginTransactionNonExclusive() {
        // Starts the transaction in SQLite's IMMEDIATE mode, where beginTransaction uses
        // EXCLUSIVE.
        database.beginTransactionNonExclusive();
    }

    @Override
    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    @Override
    public void endTransaction() {
        database.endTransaction();
    }
}
