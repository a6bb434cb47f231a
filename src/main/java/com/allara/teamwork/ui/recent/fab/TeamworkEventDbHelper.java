/*
 * On first open, creates the table with time and action required and id and meta optional;
 * onUpgrade does nothing, so version 1 is the only schema.
 */
package com.allara.teamwork.ui.recent.fab;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Opens the per-user event database, one file per user id, with the single table
 * "teamworkevent" that TeamworkEventStore reads and writes.
 */
public class TeamworkEventDbHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;

    public TeamworkEventDbHelper(Context context, int userId) {
        // For user 42 the file is "teamworkevent_42.db", so each user's events stay in a separate
        // file.
        super(context, "teamworkevent_" + userId + ".db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE teamworkevent (" +
                "time INTEGER NOT NULL, " +
                "action TEXT NOT NULL, " +
                "id TEXT, " +
                "meta TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
