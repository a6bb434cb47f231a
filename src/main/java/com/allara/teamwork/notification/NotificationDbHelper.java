package com.allara.teamwork.notification;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens "notifications.db" with the one table NotificationStore reads and writes: one row per
 * notified message, so that a conversation's notification can show all its unread messages. A
 * message is stored once per notification (notification_id, message_id are unique together).
 */
public class NotificationDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "notifications.db";
    private static final int DATABASE_VERSION = 1;

    private final Context context;

    public NotificationDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE notifications ("
                + "notification_id INTEGER NOT NULL, "
                + "tb_id INTEGER NOT NULL, "
                + "sender_id INTEGER, "
                + "chatsession_id INTEGER, "
                + "chatsession_is_group INTEGER, "
                + "sender_name TEXT, "
                + "group_name TEXT, "
                + "notification_time INTEGER, "
                + "notification_meta TEXT, "
                + "message_id INTEGER, "
                + "state INTEGER, "
                + "UNIQUE (notification_id, message_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The device wipe deletes every database file while this helper may hold the old one open:
     * close it then, so that the next write creates the file again.
     */
    public synchronized void prepareForWrite() {
        if (!context.getDatabasePath(DATABASE_NAME).exists()) {
            close();
        }
    }

    public void closeDatabase() {
        close();
    }
}
