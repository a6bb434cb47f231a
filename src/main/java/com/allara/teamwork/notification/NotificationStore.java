/*
 * Stores notification records in the SQLite table notifications through NotificationDbHelper and
 * rebuilds them as NotificationRecord objects. Save and update call prepareForWrite, take the
 * writable database and work inside a transaction. Each method prints and swallows
 * SQLiteExceptions, so callers get no error signal. Reads use the fixed column order from
 * getColumnNames, which readRecord depends on by position. Rows are scoped by tb_id and optionally
 * by chat session id with its group flag, and a null message id is stored as 0, which update
 * relies on when matching.
 */
package com.allara.teamwork.notification;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.math.BigInteger;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 消息提醒存储
 */
public class NotificationStore {

    /**
     * Created once per store. close() passes through to its closeDatabase.
     */
    private NotificationDbHelper dbHelper;

    public NotificationStore(Context context) {
        dbHelper = new NotificationDbHelper(context);
    }

    public void close() {
        dbHelper.closeDatabase();
    }

    /**
     * 保存通知提醒信息
     */
    public void saveNotification(NotificationRecord record) {

        // Both transactional writes call prepareForWrite before getWritableDatabase;
        // deleteNotifications goes straight to getWritableDatabase.
        dbHelper.prepareForWrite();
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        try {

            // insert the record
            ContentValues values = new ContentValues();
            values.put("notification_id",
                    record.getNotificationId());
            values.put("tb_id", record.getTbId());
            values.put("sender_id", record.getSenderId());
            values.put("chatsession_id",
                    record.getChatSessionId());
            // ContentValues stores the boolean as 1 or 0. This matches the == 1 test in readRecord
            // and the 1/0 literals in the query and delete filters.
            values.put("chatsession_is_group",
                    record.isChatSessionIsGroup());
            values.put("sender_name",
                    record.getSenderName());
            values.put("group_name",
                    record.getGroupName());
            values.put("notification_time",
                    record.getNotificationTime());
            // A null meta leaves the column unset in the new row. Whatever value is stored there,
            // if it is null or not valid JSON, readRecord catches the failure and returns null
            // meta.
            if (record.getNotificationMeta() != null)
                values.put("notification_meta", record
                        .getNotificationMeta().toString());
            // message_id is stored as a long. A null BigInteger becomes 0, and longValue keeps
            // only the low 64 bits of a larger value.
            if (record.getMessageId() != null)
                values.put("message_id",
                        record.getMessageId().longValue());
            else
                values.put("message_id", BigInteger.ZERO.longValue());
            values.put("state", record.getState());

            // replace is SQLite's INSERT OR REPLACE. Any existing row that clashes on a unique or
            // primary key is deleted and this row is inserted in its place.
            database.replace("notifications", null, values);
            // This is skipped when an exception is thrown, and endTransaction then rolls the
            // insert back, so a failed write leaves the table unchanged.
            database.setTransactionSuccessful();

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * 更新通知提醒信息
     */
    public void updateNotification(NotificationRecord record) {

        // update a record
        dbHelper.prepareForWrite();
        // Same write setup as saveNotification: prepareForWrite, the writable database, and a
        // transaction committed only when no SQLiteException occurs.
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        try {

            // update the record
            ContentValues values = new ContentValues();
            values.put("notification_id",
                    record.getNotificationId());
            values.put("tb_id", record.getTbId());
            values.put("sender_id", record.getSenderId());
            values.put("chatsession_id",
                    record.getChatSessionId());
            values.put("chatsession_is_group",
                    record.isChatSessionIsGroup());
            values.put("sender_name",
                    record.getSenderName());
            values.put("group_name",
                    record.getGroupName());
            // Unlike save, a zero or negative time leaves the stored notification_time as it was.
            // This lets a caller change other fields, such as state, without sending a timestamp.
            if (record.getNotificationTime() > 0)
                values.put("notification_time",
                        record.getNotificationTime());
            if (record.getNotificationMeta() != null)
                values.put("notification_meta", record
                        .getNotificationMeta().toString());
            if (record.getMessageId() != null)
                values.put("message_id",
                        record.getMessageId().longValue());
            else
                values.put("message_id",
                        BigInteger.ZERO.longValue());
            values.put("state", record.getState());

            // Rows are matched on message_id and notification_id, with both numbers written into
            // the clause; a null message id matches rows saved with 0. For example, messageId 42
            // and notificationId 7 give message_id = 42 AND notification_id = 7. When no row
            // matches, nothing changes and nothing is inserted.
            database.update("notifications", values,
                    "message_id" + " = "
                            + (record.getMessageId() != null ? record.getMessageId().longValue()
                                    : BigInteger.ZERO.longValue()) + " AND "
                            + "notification_id" + " = "
                            + record.getNotificationId(), null);
            database.setTransactionSuccessful();

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * 获取到最新的一条通知
     */
    public NotificationRecord getLatestNotification() {
        // Looks across all accounts and sessions, since no tb_id filter is applied. Returns null
        // when the table is empty or the query fails.
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {

            String[] columns = getColumnNames();
            // The order-by string carries LIMIT 0, 1, which ends up after DESC in the generated
            // SQL, so at most one row comes back.
            cursor = database.query("notifications", columns, null, null, null,
                    null, "notification_time" + " DESC LIMIT 0, 1");

            NotificationRecord record = null;
            if (cursor.moveToFirst()) {
                record = readRecord(cursor);
            }
            return record;

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * 通过当前用户 Id 查询通知
     */
    public ArrayList<NotificationRecord> queryByTbId(int tbId) {
        // A chat session id of 0 skips the session filter in queryNotifications, so this returns
        // every notification of the account, newest first.
        return queryNotifications(tbId, 0, false);
    }

    /**
     * 查询已保存的通知
     */
    public ArrayList<NotificationRecord> queryNotifications(int tbId, int chatSessionId,
            boolean chatSessionIsGroup) {

        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String[] columns = getColumnNames();
        // Example: tbId 5, chatSessionId 12 and a group give tb_id = 5 AND chatsession_id = 12 AND
        // chatsession_is_group = 1. With a chatSessionId of 0 or less, only tb_id = 5 is used and
        // the group flag is ignored.
        String selection = "tb_id" + " = " + tbId;
        if (chatSessionId > 0)
            selection = selection + " AND " + "chatsession_id" + " = "
                    + chatSessionId + " AND " + "chatsession_is_group" + " = "
                    + (chatSessionIsGroup ? 1 : 0);
        ArrayList<NotificationRecord> records = new ArrayList<NotificationRecord>();
        Cursor cursor = null;
        try {

            // get back the results
            cursor = database.query("notifications", columns, selection, null, null,
                    null, "notification_time" + " DESC");
            // moveToFirst is false for an empty result, which leaves the list empty. On a query
            // error the list is still returned, holding any rows read before the failure.
            if (cursor.moveToFirst()) {
                do {
                    NotificationRecord record = readRecord(cursor);
                    records.add(record);
                } while (cursor.moveToNext());
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return records;
    }

    /**
     * 删除通知
     */
    public void deleteNotifications(int tbId, int chatSessionId,
            boolean chatSessionIsGroup) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // Unlike queryNotifications, chatSessionId is always part of the condition. Passing 0
        // deletes only rows stored with session id 0, not the whole account. Runs without a
        // transaction and does not report how many rows were removed.
        String deleteQueryString = "DELETE FROM "
                + "notifications"
                + " WHERE "
                + "tb_id"
                + " = "
                + tbId
                + " AND "
                + "chatsession_id"
                + " = "
                + chatSessionId
                + " AND "
                + "chatsession_is_group"
                + " = "
                + (chatSessionIsGroup ? "1"
                        : "0");
        try {
            database.execSQL(deleteQueryString);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * This order is the contract for readRecord, which reads columns by positions 0 to 10. Adding
     * or reordering a column needs the same change there.
     */
    private String[] getColumnNames() {
        String[] columns = new String[] {
                "notification_id",
                "tb_id",
                "sender_id",
                "chatsession_id",
                "chatsession_is_group",
                "sender_name",
                "group_name",
                "notification_time",
                "notification_meta",
                "message_id", "state" };
        return columns;

    }

    /**
     * 读取消息提醒信息
     * 
     * @return 提醒信息（实体）
     */
    private NotificationRecord readRecord(Cursor cursor) {

        int notificationId = cursor.getInt(0);
        int tbId = cursor.getInt(1);
        int senderId = cursor.getInt(2);
        int chatSessionId = cursor.getInt(3);
        // Any stored value other than 1 reads as false.
        boolean chatSessionIsGroup = cursor.getInt(4) == 1 ? true : false;
        String senderName = cursor.getString(5);
        String groupName = cursor.getString(6);
        long notificationTime = cursor.getLong(7);
        JSONObject notificationMeta = null;
        try {
            // A null or malformed meta string throws and is caught, leaving meta null instead of
            // losing the whole row.
            notificationMeta = new JSONObject(cursor.getString(8));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The id comes back as a BigInteger, so a row saved from a null id yields BigInteger.ZERO
        // rather than null.
        BigInteger messageId = BigInteger.valueOf(cursor.getLong(9));
        int state = cursor.getInt(10);

        return new NotificationRecord(notificationId, tbId, senderId,
                chatSessionId, chatSessionIsGroup, senderName, groupName,
                notificationTime, notificationMeta, messageId, state);
    }
}
