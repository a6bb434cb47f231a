// Stand-in for SQLCipher for Android: the SQLite error type thrown by the SQLiteDatabase stand-in.
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {

    public SQLiteException(String error, Throwable cause) {
        super(error, cause);
    }
}
