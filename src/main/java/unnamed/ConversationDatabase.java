/*
 * Manages a per-account SQLCipher database holding three kinds of table: a conversation list, a
 * queue of pending outgoing messages, and one message-history table per conversation. onCreate
 * builds the two fixed tables and their indexes. History tables are not made there;
 * createMessageHistoryTable adds them on demand and dropMessageHistoryTable removes them, and both
 * name the table and its indexes by appending the conversation string. Both of those methods open
 * the database with the account string as the SQLCipher key. onUpgrade walks forward from the
 * stored version by switch fall-through, adding the unique indexes that version 1 and version 2
 * files lack.
 */
package unnamed;

import android.content.Context;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class ConversationDatabase extends SQLiteOpenHelper {

    /**
     * Suffix of the file name; the constructor prefixes it with the account number and an
     * underscore.
     */
    public static final String DATABASE_NAME = "conversations.db";

    // Database versions for upgrading.
    private static final int VERSION_1 = 1;
    private static final int VERSION_2 = 2;
    private static final int VERSION_3 = 3;
    /**
     * Version handed to the open helper. Raising it makes the helper call onUpgrade with the
     * stored version, so each new step must be added as a case there.
     */
    private static final int VERSION_CURRENT = VERSION_3;

    /**
     * Table names used to build every statement below. A history table's name is
     * MESSAGES_HISTORY_TABLE plus an underscore and the conversation string.
     */
    interface TableNames {
        String CONVERSATIONS_TABLE = "conversations";
        String MESSAGES_HISTORY_TABLE = "messages_history";
        String PENDING_MESSAGES_TABLE = "pending_messages";
    }

    /**
     * Columns of each per-conversation history table. (local_msg_id, msg_id) gets a unique index,
     * and msg_id, local_msg_id, is_read, status and msg_time each get a plain index.
     */
    interface MessageHistoryColumns {
        String ID = "_id";
        String SENDER_ID = "sender_id";
        String RECEIVER_ID = "receiver_id";
        String MSG_ID = "msg_id";
        String LOCAL_MSG_ID = "local_msg_id";
        String DATA_TYPE = "data_type";
        String MSG_TIME = "msg_time";
        String META_DATA = "meta_data";
        String META_RECALL = "meta_recall";
        String RESEND_TYPE = "RESEND_TYPE";
        String STATUS = "status";
        String STATUS_JSON = "status_json";
        String IS_READ = "is_read";
        String IS_TARGET_RECEIVED = "is_target_received";
    }

    /**
     * Columns of the conversations table, where a unique index allows only one row per (tb_id,
     * receiver_type) pair.
     */
    interface ConversationColumns {
        String ID = "_id";
        String TB_ID = "tb_id";
        String RECEIVER_TYPE = "receiver_type";
        String LAST_MSG_TIME = "last_msg_time";
    }

    /**
     * Columns of the pending_messages table; msg_data holds the payload as a BLOB and create_date
     * is indexed.
     */
    interface PendingMessageColumns {
        String ID = "_id";
        String SENDER_ID = "sender_id";
        String RECEIVER_ID = "receiver_id";
        String RECEIVER_TYPE = "receiver_type";
        String BATCH_TOKEN = "batch_token";
        String BATCH_SIZE = "batch_size";
        String RESEND_TYPE = "resend_type";
        String MSG_ID = "msg_id";
        String LOCAL_MSG_ID = "local_msg_id";
        String MSG_CHUNK_NUM = "msg_chunk_num";
        String CREATE_DATE = "create_date";
        String DATA_TYPE = "data_type";
        String MSG_DATA = "msg_data";
    }

    /**
     * Example: account 7 opens the file 7_conversations.db, so each account has its own database
     * file and its own schema version.
     */
    public ConversationDatabase(Context context, int account) {
        super(context, account + "_" + DATABASE_NAME, null, VERSION_CURRENT);
    }

    /**
     * Called by the helper for a file with no schema. It builds the conversations and
     * pending_messages tables, each followed by its indexes, and creates no history table. The
     * first CREATE TABLE has no IF NOT EXISTS and sits outside any try block, so its failure
     * reaches the helper.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // create conversation table & indexes
        db.execSQL(
                "CREATE TABLE " + TableNames.CONVERSATIONS_TABLE + " ("
                        + ConversationColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + ConversationColumns.TB_ID + " INTEGER NOT NULL,"
                        + ConversationColumns.RECEIVER_TYPE + " TINYINT NOT NULL DEFAULT 0,"
                        + ConversationColumns.LAST_MSG_TIME + " DATE DEFAULT NULL"
                        + ");"
        );

        // Index errors are swallowed inside the helper, so a failure here does not stop the
        // pending table from being created.
        createConversationIndexes(db);

        // create pending message table & indexes
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TableNames.PENDING_MESSAGES_TABLE + " ("
                + PendingMessageColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + PendingMessageColumns.SENDER_ID + " INTEGER NOT NULL,"
                + PendingMessageColumns.RECEIVER_ID + " INTEGER NOT NULL,"
                + PendingMessageColumns.RECEIVER_TYPE + " TINYINT DEFAULT 0,"
                + PendingMessageColumns.BATCH_TOKEN + " REAL DEFAULT 0,"
                + PendingMessageColumns.BATCH_SIZE + " REAL DEFAULT 0,"
                + PendingMessageColumns.RESEND_TYPE + " TINYINT DEFAULT 0,"
                + PendingMessageColumns.MSG_ID + " INTEGER NOT NULL DEFAULT 0,"
                + PendingMessageColumns.LOCAL_MSG_ID + " INTEGER NOT NULL DEFAULT 0,"
                + PendingMessageColumns.MSG_CHUNK_NUM + " INTEGER NOT NULL DEFAULT 0,"
                + PendingMessageColumns.CREATE_DATE + " DATE DEFAULT NULL,"
                + PendingMessageColumns.DATA_TYPE + " TINYINT DEFAULT 0,"
                + PendingMessageColumns.MSG_DATA + " BLOB"
                + ");");

        // Runs after the pending table exists, since its index statements need the table.
        createPendingMessageIndexes(db);
    }

    /**
     * Adds a plain index on last_msg_time and the unique (tb_id, receiver_type) index. Both run in
     * one try block, and the first statement has no IF NOT EXISTS clause, so an exception from it
     * also skips the second. The exception is only printed.
     */
    private void createConversationIndexes(SQLiteDatabase db) {
        try {
            db.execSQL(
                    "CREATE INDEX " + TableNames.CONVERSATIONS_TABLE + "_"
                            + ConversationColumns.LAST_MSG_TIME + "_IDX ON "
                            + TableNames.CONVERSATIONS_TABLE + "("
                            + ConversationColumns.LAST_MSG_TIME + ")"
            );

            // With this index, a second insert with the same tb_id and receiver_type fails.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + TableNames.CONVERSATIONS_TABLE
                    + "_unique_conversation_IDX ON "
                    + TableNames.CONVERSATIONS_TABLE + "("
                    + ConversationColumns.TB_ID + ","
                    + ConversationColumns.RECEIVER_TYPE
                    + ")"
            );
        } catch(SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same pattern as the conversation indexes: a create_date index, then the unique key, both
     * inside one catch that prints and swallows SQLException.
     */
    private void createPendingMessageIndexes(SQLiteDatabase db) {
        try {
            db.execSQL(
                    "CREATE INDEX " + TableNames.PENDING_MESSAGES_TABLE + "_"
                            + PendingMessageColumns.CREATE_DATE + "_IDX ON "
                            + TableNames.PENDING_MESSAGES_TABLE + "("
                            + PendingMessageColumns.CREATE_DATE + ")"
            );

            // Rejects a second pending row with the same local_msg_id and msg_id pair.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + TableNames.PENDING_MESSAGES_TABLE
                    + "_unique_pending_message_IDX ON "
                    + TableNames.PENDING_MESSAGES_TABLE + "("
                    + PendingMessageColumns.LOCAL_MSG_ID + ","
                    + PendingMessageColumns.MSG_ID
                    + ")"
            );
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the writable database with the account string as the SQLCipher key and creates
     * messages_history_<conversation> if absent; for example, conversation IN5 gives
     * messages_history_IN5. The conversation string is concatenated unquoted into the SQL, so it
     * must form a valid identifier. A failure creating the table propagates to the caller, while
     * index failures do not.
     */
    public void createMessageHistoryTable(String account, String conversation) {
        SQLiteDatabase db = getWritableDatabase(account);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TableNames.MESSAGES_HISTORY_TABLE + "_" + conversation + " ("
                + MessageHistoryColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + MessageHistoryColumns.SENDER_ID + " INTEGER NOT NULL,"
                + MessageHistoryColumns.RECEIVER_ID + " INTEGER NOT NULL,"
                + MessageHistoryColumns.MSG_ID + " INTEGER NOT NULL DEFAULT 0,"
                + MessageHistoryColumns.LOCAL_MSG_ID + " INTEGER NOT NULL DEFAULT 0,"
                + MessageHistoryColumns.DATA_TYPE + " TINYINT DEFAULT 0,"
                + MessageHistoryColumns.MSG_TIME + " DATE DEFAULT NULL,"
                + MessageHistoryColumns.META_DATA + " TEXT DEFAULT NULL,"
                + MessageHistoryColumns.META_RECALL + " TEXT DEFAULT NULL,"
                + MessageHistoryColumns.RESEND_TYPE + " TINYINT DEFAULT 0,"
                + MessageHistoryColumns.STATUS + " TINYINT DEFAULT 0,"
                + MessageHistoryColumns.STATUS_JSON + " TEXT DEFAULT NULL,"
                + MessageHistoryColumns.IS_READ + " TINYINT DEFAULT 0,"
                + MessageHistoryColumns.IS_TARGET_RECEIVED + " TINYINT DEFAULT 0"
                + ");");

        // Runs on every call; IF NOT EXISTS on each index makes repeat calls no-ops.
        createMessageHistoryIndexes(conversation, db);
    }

    /**
     * Creates five single-column indexes named messages_history_<id>_<column>_IDX and one unique
     * (local_msg_id, msg_id) index named messages_history_<id>_unique_message_IDX. A SQLException
     * is printed and skips the statements after it.
     */
    private void createMessageHistoryIndexes(String conversationId, SQLiteDatabase db) {
        try {
            db.execSQL("CREATE INDEX IF NOT EXISTS " + TableNames.MESSAGES_HISTORY_TABLE + "_"
                    + conversationId + "_" + MessageHistoryColumns.MSG_ID + "_IDX ON "
                    + TableNames.MESSAGES_HISTORY_TABLE + "_" + conversationId + "("
                    + MessageHistoryColumns.MSG_ID
                    + ")");

            db.execSQL("CREATE INDEX IF NOT EXISTS " + TableNames.MESSAGES_HISTORY_TABLE + "_"
                    + conversationId + "_" + MessageHistoryColumns.LOCAL_MSG_ID + "_IDX ON "
                    + TableNames.MESSAGES_HISTORY_TABLE + "_" + conversationId + "("
                    + MessageHistoryColumns.LOCAL_MSG_ID
                    + ")");

            // Rejects a second history row with the same local_msg_id and msg_id pair in this
            // conversation's table.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + TableNames.MESSAGES_HISTORY_TABLE + "_"
                    + conversationId + "_unique_message_IDX ON "
                    + TableNames.MESSAGES_HISTORY_TABLE + "_" + conversationId + "("
                    + MessageHistoryColumns.LOCAL_MSG_ID + ","
                    + MessageHistoryColumns.MSG_ID
                    + ")");

            db.execSQL("CREATE INDEX IF NOT EXISTS " + TableNames.MESSAGES_HISTORY_TABLE + "_"
                    + conversationId + "_" + MessageHistoryColumns.IS_READ + "_IDX ON "
                    + TableNames.MESSAGES_HISTORY_TABLE + "_" + conversationId + "("
                    + MessageHistoryColumns.IS_READ
                    + ")");

            db.execSQL("CREATE INDEX IF NOT EXISTS " + TableNames.MESSAGES_HISTORY_TABLE + "_"
                    + conversationId + "_" + MessageHistoryColumns.STATUS + "_IDX ON "
                    + TableNames.MESSAGES_HISTORY_TABLE + "_" + conversationId + "("
                    + MessageHistoryColumns.STATUS
                    + ")");

            db.execSQL("CREATE INDEX IF NOT EXISTS " + TableNames.MESSAGES_HISTORY_TABLE + "_"
                    + conversationId + "_" + MessageHistoryColumns.MSG_TIME + "_IDX ON "
                    + TableNames.MESSAGES_HISTORY_TABLE + "_" + conversationId + "("
                    + MessageHistoryColumns.MSG_TIME
                    + ")");
        } catch(SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drops the conversation's history table, then its indexes. None of these statements catch
     * SQLException, so errors reach the caller.
     */
    public void dropMessageHistoryTable(String account, String conversation) {
        SQLiteDatabase db = getWritableDatabase(account);
        db.execSQL("DROP TABLE IF EXISTS " + TableNames.MESSAGES_HISTORY_TABLE + "_" + conversation);
        dropMessageHistoryIndexes(conversation, db);
    }

    /**
     * The index names here must match those built in createMessageHistoryIndexes exactly. SQLite
     * drops a table's indexes together with the table, so after the DROP TABLE above these
     * statements find nothing, and IF EXISTS keeps them from throwing.
     */
    private void dropMessageHistoryIndexes(String conversationId, SQLiteDatabase db) {
        db.execSQL("DROP INDEX IF EXISTS " + TableNames.MESSAGES_HISTORY_TABLE + "_"
                + conversationId + "_" + MessageHistoryColumns.MSG_ID + "_IDX");
        db.execSQL("DROP INDEX IF EXISTS " + TableNames.MESSAGES_HISTORY_TABLE + "_"
                + conversationId + "_" + MessageHistoryColumns.LOCAL_MSG_ID + "_IDX");
        db.execSQL("DROP INDEX IF EXISTS " + TableNames.MESSAGES_HISTORY_TABLE + "_"
                + conversationId + "_unique_message_IDX");
        db.execSQL("DROP INDEX IF EXISTS " + TableNames.MESSAGES_HISTORY_TABLE + "_"
                + conversationId + "_" + MessageHistoryColumns.IS_READ + "_IDX");
        db.execSQL("DROP INDEX IF EXISTS " + TableNames.MESSAGES_HISTORY_TABLE + "_"
                + conversationId + "_" + MessageHistoryColumns.STATUS + "_IDX");
        db.execSQL("DROP INDEX IF EXISTS " + TableNames.MESSAGES_HISTORY_TABLE + "_"
                + conversationId + "_" + MessageHistoryColumns.MSG_TIME + "_IDX");
    }

    /**
     * Fall-through applies every step from the stored version onward. From 1, both unique indexes
     * are added; from 2, only the pending one; from 3, nothing. Example: a version 1 file opened
     * with VERSION_CURRENT 3 runs the conversation statement and then the pending statement. No
     * step catches SQLException, so if existing rows already repeat a key pair, index creation
     * throws out of onUpgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The guard leaves equal or lower new versions untouched.
        if (oldVersion < newVersion) {
            Logger.info("ConversationDatabase", "Conversation Database onUpgrade: " + oldVersion + " to " + newVersion);
            switch (oldVersion) {
                case VERSION_1:
                    // add unique index for conversations, then fall through
                    db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + TableNames.CONVERSATIONS_TABLE
                            + "_unique_conversation_IDX ON "
                            + TableNames.CONVERSATIONS_TABLE + "("
                            + ConversationColumns.TB_ID + ","
                            + ConversationColumns.RECEIVER_TYPE
                            + ")"
                    );
                case VERSION_2:
                    // add unique index for pending messages
                    db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + TableNames.PENDING_MESSAGES_TABLE
                            + "_unique_pending_message_IDX ON "
                            + TableNames.PENDING_MESSAGES_TABLE + "("
                            + PendingMessageColumns.LOCAL_MSG_ID + ","
                            + PendingMessageColumns.MSG_ID
                            + ")"
                    );
                // Steps toward a later version belong in this case, before the break, so that
                // older versions fall through into them.
                case VERSION_3:
                    break;
                default:
                    break;
            }
        }
    }
}
