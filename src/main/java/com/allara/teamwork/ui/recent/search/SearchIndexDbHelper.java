/*
 * onCreate and onUpgrade do nothing because tables come and go per conversation: ensureTable
 * creates one before use and dropTables removes a list of them.
 */
package com.allara.teamwork.ui.recent.search;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The full-text database "fts_search.db" behind SearchIndexStore. It has no fixed tables: each
 * conversation gets its own FTS table "FTS_" plus the conversation key, made on first use.
 */
public class SearchIndexDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "fts_search.db";
    private static final int DATABASE_VERSION = 1;

    public SearchIndexDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The key is a ConversationId key string ("GP" or "IN" followed by digits), so it is safe as
     * part of a table name.
     */
    public void ensureTable(String key) {
        // IF NOT EXISTS lets callers run this before every use; the key "GP12" gives the table
        // "FTS_GP12" with four fts4 columns.
        getWritableDatabase().execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS FTS_" + key
                + " USING fts4(msg_id, local_msg_id, type, search_criteria)");
    }

    public void dropTables(ArrayList<String> keys) {
        SQLiteDatabase db = getWritableDatabase();
        for (String key : keys) {
            // IF EXISTS skips keys whose table was never made, so one missing table does not stop
            // the rest.
            db.execSQL("DROP TABLE IF EXISTS FTS_" + key);
        }
    }
}
