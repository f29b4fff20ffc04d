/*
 * Stand-in for the encrypted-database library's SQLException, written for running the app on a
 * JVM (Robolectric). The library's AAR ships only Android-ABI native code, which a JVM cannot load,
 * so net.sqlcipher.database.SQLiteDatabase here hands the work to android.database.sqlite and
 * rethrows its SQL errors as this unchecked exception, which ConfigurationDao catches.
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
