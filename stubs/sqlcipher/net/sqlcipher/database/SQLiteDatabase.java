/*
 * Stand-in for the encrypted-database library's SQLiteDatabase, written for running the app on a
 * JVM (Robolectric). The library's AAR ships only Android-ABI native code, which a JVM cannot load,
 * so this class wraps Android's own android.database.sqlite.SQLiteDatabase (which Robolectric runs
 * on a real SQLite) and offers just the members the app calls.
 *
 * NOT ENCRYPTED: the password given to SQLiteOpenHelper.getWritableDatabase(char[]) is accepted and
 * ignored; the database file is plain SQLite.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.SQLException;

public class SQLiteDatabase {

    /** Type of the helper constructor's factory argument; the app passes null and none is used. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * The real library loads its native code here. This stand-in has none: the SQLite engine is
     * the one android.database.sqlite already uses, so there is nothing to load.
     */
    public static void loadLibs(Context context) {
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return db.rawQuery(sql, selectionArgs);
        } catch (android.database.SQLException e) {
            // Any Android SQL error, whatever its subtype, is rethrown as this one class, with the
            // Android exception kept as the cause.
            throw new SQLException(e.getMessage(), e);
        }
    }

    /** Returns the new row id, or -1 on failure (e.g. a constraint conflict), as Android does. */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return db.update(table, values, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public boolean isReadOnly() {
        return db.isReadOnly();
    }

    /**
     * This member exists only in the stub; SQLiteOpenHelper uses it to check that its cached
     * wrapper still holds the current Android database.
     */
    android.database.sqlite.SQLiteDatabase unwrap() {
        return db;
    }
}
