// Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher), whose native
// library can't run on the JVM: the database error type, an android.database.SQLException.
package net.sqlcipher;

public class SQLException extends android.database.SQLException {

    public SQLException(String error) {
        super(error);
    }

    public SQLException(String error, Throwable cause) {
        super(error, cause);
    }
}
