/*
 * Stand-in for the encrypted-database library's SQLiteOpenHelper, written for running the app on a
 * JVM (Robolectric). The library's AAR ships only Android-ABI native code, which a JVM cannot load,
 * so this helper hands the work to Android's own android.database.sqlite.SQLiteOpenHelper (same
 * file location, versioning, onCreate / onUpgrade / onOpen calls) and hands the subclass the
 * wrapping net.sqlcipher.database.SQLiteDatabase.
 *
 * NOT ENCRYPTED: getWritableDatabase(char[]) accepts the password and ignores it; the database file
 * is plain SQLite.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper delegate;
    private SQLiteDatabase wrapper;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // factory is not used: cursors come from android.database.sqlite's default factory.
        delegate = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onOpen(wrap(db));
            }
        };
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        // One wrapper is reused across onCreate, onUpgrade, onOpen and getWritableDatabase, and a
        // new one is made only when Android hands over a different database object, as after
        // close().
        if (wrapper == null || wrapper.unwrap() != db) {
            wrapper = new SQLiteDatabase(db);
        }
        return wrapper;
    }

    /** Opens (creating or upgrading as needed) the database. The password is not used: see above. */
    public synchronized SQLiteDatabase getWritableDatabase(char[] password) {
        return wrap(delegate.getWritableDatabase());
    }

    public synchronized void close() {
        delegate.close();
        wrapper = null;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }
}
