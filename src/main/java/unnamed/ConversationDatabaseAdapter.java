/*
 * Stores and reads conversations, per-conversation message histories and a queue of pending
 * outgoing entries in a SQLCipher database reached through a ConversationDatabase helper, with one
 * key held for the adapter's lifetime. Conversations live in one conversations table identified by
 * tb_id plus a group flag in receiver_type. Each conversation's messages sit in their own
 * messages_history_ table, named from ConversationId.keyOf or keyString and created through the
 * helper before inserts. Message reads project one fixed column list and map each row through
 * readMessage, which picks StarredMessage or FlaggedMessage by comparing the sender with selfId.
 * Multi-row inserts and updates each run in one transaction and report failure as false, while
 * read failures are printed and yield null, empty, zero or false.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * Holds selfId, the helper and the key for its whole life. No SQLiteDatabase is kept in a field:
 * each database method asks the helper for a handle with the same key.
 */
public class ConversationDatabaseAdapter {

	/**
	 * The id compared against sender_id throughout: rows it sent become StarredMessage in
	 * readMessage, and they are left out of unread queries and of the type-filtered paging.
	 */
	private int selfId;

	/**
	 * Search hit built by buildMessageSummary: a label from MessageTypes, the message's server and
	 * local ids, and text assembled from the message content.
	 */
	public static class MessageSummary {

		public String type;
		public Message.MessageId messageId;
		public String text;


		/**
		 * Labels accepted by searchMessagesByTypes, which maps each to a data_type: TEXT and
		 * TEXT_LINK to 1, VOICE to 2, LOCATION to 6, BLAST to 7, and all four FILE_ labels to 3.
		 */
		public class MessageTypes {
			public static final String TYPE_TEXT = "TEXT";
			public static final String TYPE_TEXT_LINK = "TEXT_LINK";
			public static final String TYPE_VOICE = "VOICE";
			public static final String TYPE_LOCATION = "LOCATION";
			public static final String TYPE_BLAST = "BLAST";
			public static final String TYPE_FILE_IMAGE = "FILE_IMAGE";
			public static final String TYPE_FILE_VIDEO = "FILE_VIDEO";
			public static final String TYPE_FILE_CONTACT = "FILE_CONTACT";
			public static final String TYPE_FILE_OTHERS = "FILE_OTHERS";
		}

		public MessageSummary(String type, Message.MessageId messageId, String text) {
			this.type = type;
			this.messageId = messageId;
			this.text = text;
		}
	}

	/**
	 * Helper that creates and drops the per-conversation tables and hands out the open database
	 * for every read and write here.
	 */
	private ConversationDatabase dbHelper;
	/**
	 * Key passed on every open. It is fixed at construction from FeatureFlags.syncEnabled, so
	 * changing the flag later does not affect an existing adapter.
	 */
	private String databaseKey;

	/**
	 * 12 hours, which is 12 × 3,600,000 = 43,200,000 ms. getRecentPendingMessages looks back no
	 * further than this from the current time.
	 */
	private static final long RECENT_WINDOW_MILLIS = TimeUnit.MILLISECONDS.convert(12L, TimeUnit.HOURS);
	/**
	 * 7 days, which is 604,800,000 ms. getPendingMessages skips rows older than this and
	 * removeExpiredPendingMessages deletes them, so the two methods share one cutoff.
	 */
	private static final long PENDING_EXPIRY_MILLIS = TimeUnit.MILLISECONDS.convert(7L, TimeUnit.DAYS);

	/* Utility */
	public ConversationDatabaseAdapter(Context context, int selfId) {
		// SQLCipher's native libraries have to be loaded before any database is opened, so this
		// comes before the helper is created and opened.
		SQLiteDatabase.loadLibs(context);
		this.selfId = selfId;

		if (FeatureFlags.syncEnabled) {
			this.databaseKey = SecureFileCrypto.describeKey();
		} else {
			this.databaseKey = "";
		}
		
		// The helper is given selfId as well as the context; the handle opened on the next line is
		// not kept, and later calls ask the helper again.
		dbHelper = new ConversationDatabase(context, selfId);
		dbHelper.getReadableDatabase(this.databaseKey);
	}

	public ConversationDatabase getDbHelper() {
		return dbHelper;
	}

	/**
	 * Raw handles opened with the adapter's key, for callers that run their own statements or pass
	 * a handle into insertMessagesInTransaction.
	 */
	public SQLiteDatabase openReadableDatabase() {
		return dbHelper.getReadableDatabase(databaseKey);
	}

	public SQLiteDatabase openWritableDatabase() {
		return dbHelper.getWritableDatabase(databaseKey);
	}

	public void close() {
		dbHelper.close();
	}

	/* Conversation Table Methods */
	public boolean hasConversation(int id, boolean isGroup) {

		// Returns true when at least one conversations row matches the id and group flag.
		boolean result = false;
		SQLiteDatabase db = dbHelper.getReadableDatabase(this.databaseKey);
		Cursor cursor = null;

		try {
			// receiver_type holds the group flag as 1 or 0, and every conversation query here uses
			// tb_id together with that flag as the conversation's identity.
			final String sql = "select count(*) from conversations where tb_id = " + id
					+ " and " + "receiver_type" + " = " + (isGroup ? 1 : 0);

			cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				if (cursor.getInt(0) > 0) {
					result = true;
				}
			}

		} catch (Exception e) {
			// This method catches every Exception rather than only SQLiteException, so any failure
			// is reported as false.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Returns the matching row as a VersionedState whose version is tb_id and whose active flag is
	 * the group flag. It returns null when nothing matches or the query fails, and if several rows
	 * match, the last one read is kept.
	 */
	public VersionedState getConversation(final int id, final boolean isGroup) {

		VersionedState ret = null;
		Cursor cursor = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase(this.databaseKey);

		try {
			String[] columns = new String[]{
					"tb_id",
					"receiver_type",
					"last_msg_time",
			};

			String where = "tb_id" + " = " + id
					+ " and " + "receiver_type" + " = "
					+ (isGroup ? 1 : 0);

			cursor = db.query("conversations", columns, where, null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					final int _id = cursor.getInt(0);
					final boolean _isGroup = cursor.getInt(1) == 1;
					// last_msg_time is epoch milliseconds, matching how insertConversations writes
					// getUpdatedAt().getTime().
					final Date _last_msg_time = new Date(cursor.getLong(2));
					ret = new VersionedState(_id, _isGroup, _last_msg_time);
				} while (cursor.moveToNext());
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return ret;
	}

	/**
	 * Lists every conversation, newest last_msg_time first. The list is created before the query,
	 * so a query error gives an empty or partial list rather than null.
	 */
	public ArrayList<VersionedState> getConversations() {

		SQLiteDatabase db = dbHelper.getReadableDatabase(this.databaseKey);

		String[] columns = new String[]{
				"tb_id",
				"receiver_type",
				"last_msg_time"
		};

		String orderBy = "last_msg_time DESC";
		ArrayList<VersionedState> result = new ArrayList<VersionedState>();

		Cursor cursor = null;
		try {
			cursor = db.query("conversations", columns, null, null, null, null, orderBy);
			if (cursor.moveToFirst()) {
				do {
					final int tbid = cursor.getInt(0);
					final boolean isGroup = cursor.getInt(1) == 1;
					final Date lastMessageTime = new Date(cursor.getLong(2));
					result.add(new VersionedState(tbid, isGroup, lastMessageTime));

				} while (cursor.moveToNext());
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	public int countUnreadMessages(VersionedState c) {

		// Counts incoming unread rows: sender_id not selfId, is_read 0, and status among 1, 4, 5
		// and 6. The table key comes from the VersionedState's version and active flag, the same
		// pair stored as tb_id and receiver_type.
		final String sql = "select count(*) from messages_history_"
				+ ConversationId.keyOf(c.getVersion(), c.isActive())
				+ " where sender_id != " + selfId
				+ " and is_read = 0"
				+ " and status in (1,4,5,6)";

		int ret = 0;
		Cursor cursor = null;

		SQLiteDatabase db = dbHelper.getReadableDatabase(this.databaseKey);
		try {
			cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				ret = cursor.getInt(0);
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return ret;
	}

	/**
	 * Wraps one conversation in a list so that single and batch inserts share the transactional
	 * path.
	 */
	public boolean insertConversation(VersionedState conversation) {
		ArrayList<VersionedState> conversations = new ArrayList<VersionedState>();
		conversations.add(conversation);
		return insertConversations(conversations);
	}

	/**
	 * Upserts conversations in one transaction. VersionedState's version is written as tb_id, its
	 * active flag as receiver_type and its updatedAt as last_msg_time. db.replace inserts a row,
	 * or replaces the row that clashes with it on a uniqueness constraint.
	 */
	public boolean insertConversations(List<VersionedState> conversations) {

		SQLiteDatabase db = dbHelper.getWritableDatabase(this.databaseKey);
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();

			for (VersionedState conversation : conversations) {
				values.put("tb_id", conversation.getVersion());
				values.put("receiver_type", conversation.isActive() ? 1 : 0);
				values.put("last_msg_time", conversation.getUpdatedAt().getTime());

				db.replace("conversations", null, values);
				// The same ContentValues object is reused for each conversation, so it is cleared
				// to keep one row's columns from carrying into the next.
				values.clear();
			}
			// This is reached only if no SQLiteException escaped the loop. endTransaction in
			// finally then commits; otherwise it rolls the whole batch back.
			db.setTransactionSuccessful();

			Logger.log("ConversationDatabaseAdapter", "Insert Conversations: " + conversations.size());

		} catch (SQLiteException e) {
			e.printStackTrace();
			// Returning from the catch block still runs finally, which ends the transaction
			// without committing it.
			return false;
		} finally {
			db.endTransaction();
		}

		return true;
	}

	public boolean updateConversation(VersionedState conversation) {
		ArrayList<VersionedState> conversations = new ArrayList<VersionedState>();
		conversations.add(conversation);
		return updateConversations(conversations);
	}

	/**
	 * Updates existing rows only; a conversation with no row is not created here.
	 */
	public boolean updateConversations(List<VersionedState> conversations) {

		SQLiteDatabase db = dbHelper.getWritableDatabase(this.databaseKey);
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();

			for (VersionedState conversation : conversations) {

				values.put("tb_id", conversation.getVersion());
				values.put("receiver_type", conversation.isActive() ? 1 : 0);
				values.put("last_msg_time", conversation.getUpdatedAt().getTime());

				// The rows are located by the same tb_id and receiver_type being written, so those
				// two columns are rewritten unchanged and in effect only last_msg_time changes.
				db.update("conversations", values,
						"tb_id" + " = " + conversation.getVersion()
								+ " AND " + "receiver_type"
								+ " = " + (conversation.isActive() ? 1 : 0), null);
				values.clear();
			}
			db.setTransactionSuccessful();
			Logger.log("ConversationDatabaseAdapter", "Update Conversations: " + conversations.size());

		} catch (SQLiteException e) {
			e.printStackTrace();
			return false;
		} finally {
			db.endTransaction();
		}

		return true;
	}

	public void deleteConversation(VersionedState c) {

		// Removes only the conversations row. The conversation's message table is dropped
		// separately through deleteMessageHistory, and the log line below runs even when execSQL
		// failed.
		final String sql = "DELETE FROM conversations WHERE tb_id = " + c.getVersion()
				+ " AND " + "receiver_type" + " = "
				+ (c.isActive() ? 1 : 0);

		SQLiteDatabase db = dbHelper.getWritableDatabase(this.databaseKey);

		try {
			db.execSQL(sql);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		Logger.log("ConversationDatabaseAdapter","Delete Conversation: " + c.getVersion() + "/" + c.isActive());
	}

	public void createMessageHistory(ConversationId conversationId) {

		// Creates the table named by keyString through the helper. insertMessagesInTransaction
		// calls this before each batch, including for conversations whose table already exists.
		dbHelper.createMessageHistoryTable(this.databaseKey, conversationId.keyString());
		Logger.log("ConversationDatabaseAdapter","Create MessageHistory: " + conversationId.getId()
				+ "/" + conversationId.isGroup());
	}

	public void deleteMessageHistory(ConversationId conversationId) {

		// Drops the conversation's message table through the helper and leaves its conversations
		// row to deleteConversation.
		dbHelper.dropMessageHistoryTable(this.databaseKey, conversationId.keyString());
		Logger.log("ConversationDatabaseAdapter","Delete MessageHistory: " + conversationId.getId()
				+ "/" + conversationId.isGroup());
	}

	/* 메시지 관련 메소드 */
	public Message getLastMessage(ConversationId conversationId) {
		return getLastMessage(conversationId.getId(), conversationId.isGroup());
	}

	public Message getLastMessage(VersionedState conversation) {
		// VersionedState's version and active flag stand for the conversation id and group flag,
		// as in the conversations table.
		return getLastMessage(conversation.getVersion(), conversation.isActive());
	}

	public Message getLastMessage(int id, boolean isGroup) {

		Cursor cursor = null;
		Message message = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase(this.databaseKey);
		String[] columns = getMessageColumns();

		try {
			// Takes the newest row by msg_time, using LIMIT 0, 1 placed in the orderBy argument.
			// An empty or missing table gives null, because the SQLiteException from a missing
			// table is caught.
			cursor = db.query("messages_history_"
							+ ConversationId.keyOf(id, isGroup), columns,
					null, null, null, null, "msg_time DESC LIMIT 0, 1");

			if (cursor.moveToFirst()) {
				message = readMessage(cursor, id, isGroup);
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return message;
	}

	public Message findMessage(int ConversationTbId, boolean isGroup, BigInteger msgId) {
		// Passing 0 as localId leaves the local-id condition out, because that condition requires
		// localId above 0.
		return findMessage(ConversationTbId, isGroup, msgId, 0);
	}

	public Message findMessage(int ConversationTbId, boolean isGroup, int localId) {
		// A null msgId leaves the server-id condition out of the where clause.
		return findMessage(ConversationTbId, isGroup, null, localId);
	}

	public Message findMessage(int ConversationTbId, boolean isGroup, BigInteger msgId ,
			int localId) {

		Cursor cursor = null;
		Message msg = null;

		SQLiteDatabase db = dbHelper.getReadableDatabase(this.databaseKey);
		String[] columns = getMessageColumns();

		// Builds the filter from whichever ids are usable: msg_id when msgId is non-null,
		// local_msg_id when localId is above 0, joined with OR when both are present. Example:
		// msgId 900 and localId 3 give "msg_id = 900 OR local_msg_id = 3". With neither, no filter
		// is applied.
		String where = "";
		if (msgId != null) {
			where = "msg_id" + " = "
					+ msgId.toString();
		}
		if (localId > 0) {

			if (!TextUtils.isEmpty(where)) {
				where += " OR ";
			}

			where += "local_msg_id" + " = " + localId;
		}

		try {
			cursor = db.query(
					"messages_history_"
							+ ConversationId.keyOf(ConversationTbId,
							isGroup), columns, where, null, null, null,
					null);
			// Only the first returned row is read. If the two ids match different rows, the
			// database decides which one comes first.
			if (cursor.moveToFirst()) {
				msg = readMessage(cursor, ConversationTbId, isGroup);
			}

		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return msg;
	}

	public ArrayList<Message> getMessagesByIds(ConversationId conversationId, List<Message.MessageId> ids) {

		// Splits the ids into a server-id list and a local-id list. The result is null when ids is
		// empty, and an empty list when the query simply finds nothing.
		Pair<StringBuffer, StringBuffer> result = buildIdClauses(ids);

		if (result == null) {
			return null;
		}

		return queryMessagesByIds(conversationId, result);
	}

	private ArrayList<Message> queryMessagesByIds(ConversationId conversationId,
												  Pair<StringBuffer, StringBuffer> p) {

		Cursor cursor = null;
		ArrayList<Message> messages = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase(this.databaseKey);
		String[] columns = getMessageColumns();

		String where = "";
		// buildIdClauses returns a pair only when at least one list is non-null, so the final
		// branch has a local-id list. Example: lists "(900,901)" and "(3)" give "msg_id IN
		// (900,901) OR local_msg_id IN (3)". Results come back oldest first.
		if (p.first != null && p.second != null) {
			where = "msg_id" + " IN " + p.first.toString() + " OR "
					+ "local_msg_id" + " IN " + p.second.toString();
		} else if (p.first != null) {
			where = "msg_id" + " IN " + p.first.toString();
		} else {
			where = "local_msg_id" + " IN " + p.second.toString();
		}

		try {

			messages = new ArrayList<Message>();
			cursor = db.query(
					"messages_history_"
							+ conversationId.keyString(), columns, where,
					null,
					null, null, "msg_time ASC");

			if (cursor.moveToFirst()) {
				do {
					Message message = readMessage(cursor, conversationId.getId(), conversationId.isGroup());
					messages.add(message);
				} while (cursor.moveToNext());
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return messages;
	}


	/**
	 * Get all unread messages of the conversation.
	 */
	public ArrayList<Message> getUnreadMessages(ConversationId conversationId) {

		Cursor cursor = null;
		ArrayList<Message> messages = null;

		SQLiteDatabase db = dbHelper.getReadableDatabase(this.databaseKey);
		String[] columns = getMessageColumns();
		// Unlike countUnreadMessages, this does not filter on status, so it can return rows that
		// the count leaves out.
		String where = "sender_id" + " != " + selfId + " AND "
				+ "is_read" + " = 0";

		try {
			messages = new ArrayList<Message>();
			cursor = db.query(
					"messages_history_" + conversationId.keyString(),
					columns, where, null,null, null, null);

			if (cursor.moveToFirst()) {
				do {
					Message message = readMessage(cursor, conversationId.getId(), conversationId.isGroup());
					messages.add(message);
				} while (cursor.moveToNext());
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return messages;
	}

	/**
	 * Get all unread messages of the conversation, excluding messages of data type 2 (voice).
	 */
	public ArrayList<Message> getUnreadMessagesFromOthers(ConversationId conversationId) {

		Cursor cursor = null;
		ArrayList<Message> messages = null;

		SQLiteDatabase db = dbHelper.getReadableDatabase(this.databaseKey);
		String[] columns = getMessageColumns();
		// Uses the getUnreadMessages filter plus data_type != 2, the value searchMessagesByTypes
		// maps to TYPE_VOICE.
		String where = "sender_id" + " != " + selfId + " AND "
				+ "is_read" + " = 0 AND " + "data_type" + " != "
				+ 2;

		try {
			messages = new ArrayList<Message>();
			cursor = db.query(
					"messages_history_" + conversationId.keyString(),
					columns, where, null,null, null, null);

			if (cursor.moveToFirst()) {
				do {
					Message message = readMessage(cursor, conversationId.getId(), conversationId.isGroup());
					messages.add(message);
				} while (cursor.moveToNext());
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return messages;
	}

	public ArrayList<Message> getRecalledMessages(ConversationId conversationId) {

		Cursor cursor = null;
		ArrayList<Message> messages = null;

		SQLiteDatabase db = dbHelper.getReadableDatabase(this.databaseKey);
		String[] columns = getMessageColumns();
		// meta_recall is written by insertMessagesInTransaction and updateMessages only when the
		// message has a payload, so a non-null value marks a message that carries one.
		String where = "meta_recall" + " IS NOT NULL";

		try {
			messages = new ArrayList<Message>();
			cursor = db.query(
					"messages_history_" + conversationId.keyString(),
					columns, where, null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					Message message = readMessage(cursor, conversationId.getId(), conversationId.isGroup());
					messages.add(message);
				} while (cursor.moveToNext());
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return messages;
	}

	public ArrayList<StarredMessage> getRecentPendingMessages(ConversationId conversationId) {

		Cursor cursor = null;
		ArrayList<StarredMessage> messages = null;
		Date now = new Date();
		// Cutoff for recent rows. Example: at 1,000,000,000,000 ms, rows with msg_time of at least
		// 999,956,800,000 qualify.
		long time = now.getTime() - RECENT_WINDOW_MILLIS;

		SQLiteDatabase db = dbHelper.getReadableDatabase(this.databaseKey);
		String[] columns = getMessageColumns();

		// Selects outgoing rows with status 0, 2 or 8 inside the 12-hour window, oldest first.
		String where = "( status = 0 OR status = 2 OR status = 8 ) AND "
				+ "sender_id" + " = " + selfId + " AND "
				+ "msg_time" + " >= " + time;

		try {
			messages = new ArrayList<StarredMessage>();
			cursor = db.query(
					"messages_history_" + conversationId.keyString(),
					columns, where, null, null, null, "msg_time ASC");

			if (cursor.moveToFirst()) {
				do {
					// The cast holds because the where clause requires sender_id to equal selfId,
					// and readMessage builds a StarredMessage for exactly those rows.
					final StarredMessage message = (StarredMessage) readMessage(cursor, conversationId.getId(), conversationId.isGroup());
					messages.add(message);
				} while (cursor.moveToNext());
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return messages;
	}

	public ArrayList<Message> getFailedMessages(ConversationId conversationId) {

		Cursor cursor = null;
		ArrayList<Message> messages = null;

		SQLiteDatabase db = dbHelper.getReadableDatabase(this.databaseKey);
		String[] columns = getMessageColumns();

		// Matches status 2, 3, 5 or 8 for any sender. No ORDER BY is given, so the database
		// decides the row order.
		String where = "status = 2 OR status = 8 OR status = 3 OR status = 5";

		try {
			messages = new ArrayList<Message>();
			cursor = db.query(
					"messages_history_" + conversationId.keyString(),
					columns, where, null, null, null, null);

			if (cursor.moveToFirst()) {
				do {
					Message message = readMessage(cursor, conversationId.getId(), conversationId.isGroup());
					messages.add(message);
				} while (cursor.moveToNext());
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return messages;
	}

	/**
	 * Get row count including deleted message
	 */
	public int countMessageRows(ConversationId c) {

		Cursor cursor = null;
		int ret = 0;
		SQLiteDatabase db = dbHelper.getReadableDatabase(this.databaseKey);

		try {
			// getCount on a select * cursor gives the row count; countMessages gets the same
			// number with count(*).
			cursor = db.rawQuery("select * from messages_history_"
					+ ConversationId.keyOf(c.getId(), c.isGroup()), null);
			ret = cursor.getCount();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return ret;
	}

	/**
	 * Count messages of the given data type
	 */
	public int countMessagesByType(ConversationId c, int dataType) {

		// Matches data_type exactly. A missing table or a failed query gives 0, because the
		// exception is caught.
		final String sql = "select count(*) from messages_history_"
				+ ConversationId.keyOf(c.getId(), c.isGroup()) + " where "
				+ "data_type" + " = " + dataType;

		int ret = 0;
		Cursor cursor = null;

		SQLiteDatabase db = dbHelper.getReadableDatabase(this.databaseKey);
		try {
			cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				ret = cursor.getInt(0);
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return ret;
	}

	/**
	 * Get all messages of the given data type
	 */
	public ArrayList<Message> getMessagesByType(ConversationId c, int dataType) {

		Cursor cursor = null;
		ArrayList<Message> messages = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase(this.databaseKey);
		String[] columns = getMessageColumns();
		// All rows of one data_type for any sender, with no ORDER BY.
		String where = "data_type" + " = " + dataType;

		try {
			messages = new ArrayList<Message>();
			cursor = db.query(
					"messages_history_"
							+ ConversationId.keyOf(c.getId(), c.isGroup()),
					columns, where, null, null, null, null);

			if (cursor.moveToFirst()) {
				do {
					Message message = readMessage(cursor, c.getId(), c.isGroup());
					messages.add(message);
				} while (cursor.moveToNext());
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return messages;
	}


	/**
	 * Get data type page in conversation screen.
	 * Read messages before {lastMessage}. lastMessage can be null.
	 * lastMessage will be excluded in the result.
	 * The count of the message will be limited by {limit}.
	 */
	public ArrayList<Message> getMessagePageByTypes(ConversationId c, List<Integer> types,
													Message lastMessage, int limit) {

		Cursor cursor = null;
		ArrayList<Message> messages = null;

		// Pages by offset counted inside the same filter, not by timestamp. Example: with 12
		// filtered rows newer than lastMessage, the offset is 13, skipping those 12 rows and the
		// position of lastMessage itself.
		int offset = 0;
		if (lastMessage != null) {
			int rows = countMessagesNewerThanFiltered(c, lastMessage, types);
			offset += rows + 1;
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase(this.databaseKey);
		String[] columns = getMessageColumns();

		// Rows sent by selfId are excluded here and in countMessagesNewerThanFiltered, so the
		// offset and the page count the same set of rows.
		String where = "sender_id" + " != " + selfId;
		// The types are ORed inside parentheses so that the OR does not bind with the sender
		// condition. Example: selfId 7 and types [3,5] give "sender_id != 7 AND (data_type = 3 OR
		// data_type = 5)". A null or empty list applies no type filter.
		if (types != null && types.size() > 0) {
			where += " AND (";
			for (int i = 0; i < types.size(); i++) {
				if (i == 0) {
					where += "data_type" + " = " + String.valueOf(types.get(i));
				} else {
					where += " OR " + "data_type" + " = " + String.valueOf(types.get(i));
				}
			}
			where += ")";
		}
		// SQLite reads "LIMIT offset, count". It is appended to orderBy because this query
		// overload takes no limit argument.
		String orderBy = "msg_time" + " DESC LIMIT " + offset + ", " + limit;

		try {
			messages = new ArrayList<Message>();
			cursor = db.query(
					"messages_history_" + c.keyString(), columns, where, null, null, null, orderBy);

			if (cursor.moveToFirst()) {
				do {
					Message message = readMessage(cursor, c.getId(), c.isGroup());
					messages.add(message);
				} while (cursor.moveToNext());
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return messages;
	}

	/**
	 * Has to use exactly the same sender and type conditions as getMessagePageByTypes; if they
	 * differ, the page offset no longer lines up with the page query. It counts only rows strictly
	 * newer than lastMessage's timestamp.
	 */
	private int countMessagesNewerThanFiltered(ConversationId c, Message lastMessage, List<Integer> types) {

		int ret = 0;
		Cursor cursor = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase(this.databaseKey);
		String where = "sender_id" + " != " + selfId
				+ " AND " + "msg_time" + " > "
				+ lastMessage.getTimestamp().getTime();

		if (types != null && types.size() > 0) {
			where += " AND (";
			for (int i = 0; i < types.size(); i++) {
				if (i == 0) {
					where += "data_type" + " = " + String.valueOf(types.get(i));
				} else {
					where += " OR " + "data_type" + " = " + String.valueOf(types.get(i));
				}
			}
			where += ")";
		}

		try {
			final String sql = "select count(*) from messages_history_" + c.keyString()
					+ " where " + where
					+ " order by " + "msg_time" + " desc";
			cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				ret = cursor.getInt(0);
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return ret;
	}


	/**
	 * Get a page of messages in conversation screen.
	 * Read messages before {lastMessage}. lastMessage can be null.
	 * lastMessage will be excluded in the result.
	 * The count of the message will be limited by {limit}.
	 */
	public ArrayList<Message> getMessagePageBefore(ConversationId c, Message lastMessage, int limit) {

		Cursor cursor = null;
		ArrayList<Message> messages = null;

		// Uses the same offset scheme as getMessagePageByTypes, but over all rows including
		// selfId's. Example: 40 newer rows and limit 20 give "LIMIT 41, 20".
		int offset = 0;
		if (lastMessage != null) {
			int rows = countMessagesNewerThan(c, lastMessage);
			offset += rows + 1;
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase(this.databaseKey);
		String[] columns = getMessageColumns();
		String orderBy = "msg_time" + " DESC LIMIT " + offset + ", " + limit;

		try {
			messages = new ArrayList<Message>();
			cursor = db.query(
					"messages_history_" + c.keyString(), columns, null,
					null, null, null, orderBy);

			if (cursor.moveToFirst()) {
				do {
					Message message = readMessage(cursor, c.getId(), c.isGroup());
					messages.add(message);
				} while (cursor.moveToNext());
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return messages;
	}

	public ArrayList<Message> getMessagesRange(ConversationId c, int offset, int limit) {

		Cursor cursor = null;
		ArrayList<Message> messages = null;

		SQLiteDatabase db = dbHelper.getReadableDatabase(this.databaseKey);
		String[] columns = getMessageColumns();
		// A plain window over all messages, newest first: offset 0 starts at the most recent row,
		// and limit caps the count.
		String orderBy = "msg_time" + " DESC LIMIT " + offset + ", " + limit;

		try {
			messages = new ArrayList<Message>();
			cursor = db.query(
					"messages_history_" + c.keyString(), columns, null,
					null, null, null, orderBy);

			if (cursor.moveToFirst()) {
				do {
					Message message = readMessage(cursor, c.getId(), c.isGroup());
					messages.add(message);
				} while (cursor.moveToNext());
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return messages;
	}

	/**
	 * Get count of message rows in DB newer than {lastMessage}
	 */
	public int countMessagesNewerThan(ConversationId c, Message lastMessage) {

		int ret = 0;
		Cursor cursor = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase(this.databaseKey);

		try {
			// The comparison is strictly greater, so rows sharing lastMessage's msg_time are not
			// counted.
			final String sql = "select count(*) from messages_history_" + c.keyString()
					+ " where " + "msg_time" + " > "
					+ lastMessage.getTimestamp().getTime()
					+ " order by " + "msg_time" + " desc";
			cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				ret = cursor.getInt(0);
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return ret;
	}

	/**
	 * Get messages newer than (create) {checkpoint}.
	 */
	public ArrayList<Message> getMessagesNewerThan(ConversationId c, Date checkpoint) {

		Cursor cursor = null;
		ArrayList<Message> messages = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase(this.databaseKey);

		String[] columns = getMessageColumns();
		// The strict comparison leaves out a row stamped exactly at checkpoint. Results come
		// newest first.
		String where = "msg_time" + " > " + checkpoint.getTime();
		String orderBy = "msg_time" + " DESC";

		try {
			messages = new ArrayList<Message>();
			cursor = db.query(
					"messages_history_" + c.keyString(), columns, where,
					null, null, null, orderBy);

			if (cursor.moveToFirst()) {
				do {
					Message message = readMessage(cursor, c.getId(), c.isGroup());
					messages.add(message);
				} while (cursor.moveToNext());
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return messages;
	}

	/**
	 * Counts message rows of the conversation.
	 */
	public int countMessages(ConversationId c) {

		int ret = 0;
		Cursor cursor = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase(this.databaseKey);

		try {
			// Counts every row in the conversation's table; a missing table gives 0.
			cursor = db.rawQuery("select count(*) from messages_history_"
					+ c.keyString(), null);
			if (cursor.moveToFirst()) {
				ret = cursor.getInt(0);
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return ret;
	}

	public boolean insertMessage(ConversationId conversationId, Message message) {
		ArrayList<Message> messages = new ArrayList<Message>();
		messages.add(message);

		return insertMessages(conversationId, messages);
	}

	public boolean insertMessages(ConversationId conversationId, List<Message> messages) {
		// Opens a writable handle with the adapter's key and delegates. Callers that already hold
		// a handle can call insertMessagesInTransaction directly.
		SQLiteDatabase db = dbHelper.getWritableDatabase(this.databaseKey);
		return insertMessagesInTransaction(db, conversationId, messages);
	}

	public boolean insertMessagesInTransaction(SQLiteDatabase db, ConversationId conversationId,
											   List<Message> messages) {
		// Table creation runs before beginTransaction, so it is not part of this batch's
		// transaction and a rollback does not undo it.
		this.createMessageHistory(conversationId);
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();

			final String tb = "messages_history_" + conversationId.keyString();

			for (Message message : messages) {

				values.put("sender_id", message.getSenderId());
				values.put("receiver_id", message.getReceiverId());

				// A missing server id is written as 0; such rows are then found by local_msg_id,
				// as updateMessages and deleteMessage do. local_msg_id is taken from getIdType.
				if (message.getId() != null) {
					values.put("msg_id", message.getId().longValue());
				} else {
					values.put("msg_id", BigInteger.ZERO.longValue());
				}

				values.put("local_msg_id", message.getIdType());

				values.put("data_type", message.getMetaType());

				// Without a timestamp, msg_time is left out of the row.
				if (message.getTimestamp() != null) {
					values.put("msg_time", message.getTimestamp().getTime());
				}

				// meta_data holds the content as JSON, and readMessage rebuilds the typed content
				// from its type field.
				values.put("meta_data", message.getMeta().toJson().toString());

				if (message.getPayload() != null) {
					values.put("meta_recall", message.getPayload().toJson().toString());
				}

				// Only statuses 0 through 6 are written; any other status leaves the column out of
				// the inserted row.
				switch (message.getStatus()) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						values.put("status", message.getStatus());
						break;
					default:
				}

				// Outgoing StarredMessage rows keep is_read at 0 and store isStarred in
				// is_target_received, while other rows store isFlagged in is_read; readMessage
				// reverses this. Every message must be a StarredMessage or a FlaggedMessage, since
				// the else branch casts without checking.
				if (message instanceof StarredMessage) {
					values.put("is_read", 0);
					values.put("is_target_received", ((StarredMessage) message).isStarred() ? 1 : 0);
				} else {
					values.put("is_read", ((FlaggedMessage) message).isFlagged() ? 1 : 0);
					values.put("is_target_received", 0);
				}

				db.replace(tb, null, values);
				values.clear();
			}

			Logger.log("ConversationDatabaseAdapter","Insert Messages: " + messages.size());

			db.setTransactionSuccessful();

		} catch (SQLiteException e) {
			e.printStackTrace();
			return false;
		} finally {
			db.endTransaction();
		}

		return true;
	}

	public boolean updateMessage(ConversationId conversationId, Message message) {
		ArrayList<Message> messages = new ArrayList<Message>();
		messages.add(message);

		return updateMessages(conversationId, messages);
	}

	public boolean updateMessages(ConversationId conversationId, List<Message> messages) {

		SQLiteDatabase db = dbHelper.getWritableDatabase(this.databaseKey);
		// Rewrites rows in one transaction and creates nothing for rows that are not found. Unlike
		// insert, status 7 is also written here.
		db.beginTransaction();

		try {
			final ContentValues values = new ContentValues();
			final String tb = "messages_history_" + conversationId.keyString();

			for (final Message message : messages) {

				values.put("sender_id", message.getSenderId());
				values.put("receiver_id", message.getReceiverId());

				values.put("data_type", message.getMetaType());

				if (message.getTimestamp() != null) {
					values.put("msg_time", message.getTimestamp().getTime());
				}

				values.put("meta_data", message.getMeta().toJson().toString());

				if (message.getPayload() != null) {
					values.put("meta_recall", message.getPayload().toJson().toString());
				}

				switch (message.getStatus()) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						values.put("status", message.getStatus());
						break;
				}

				if (message instanceof StarredMessage) {
					values.put("is_read", 0);
					values.put("is_target_received", ((StarredMessage) message).isStarred() ? 1 : 0);
				} else {
					values.put("is_read", ((FlaggedMessage) message).isFlagged() ? 1 : 0);
					values.put("is_target_received", 0);
				}

				String where = null;

				// There are three cases. With a positive server id and a positive local id, the
				// row is found by local_msg_id, given the server id, and its local_msg_id is reset
				// to 0. With a positive server id only, the row is found by msg_id. Otherwise it
				// is found by local_msg_id and msg_id is set to 0. Example: id 900 and idType 3
				// give "local_msg_id = 3", storing msg_id 900 and local_msg_id 0.
				if (message.getId() != null && message.getId().compareTo(BigInteger.ZERO) > 0 && message.getIdType() > 0) {
					values.put("msg_id", message.getId().longValue());
					values.put("local_msg_id", 0);
					where = "local_msg_id" + " = " + message.getIdType();
				} else {
					if (message.getId() != null && message.getId().compareTo(BigInteger.ZERO) > 0) {
						values.put("msg_id", message.getId().longValue());
						values.put("local_msg_id", message.getIdType());
						where = "msg_id" + " = " + message.getId().longValue();
					} else {
						values.put("msg_id", 0);
						values.put("local_msg_id", message.getIdType());
						where = "local_msg_id" + " = " + message.getIdType();
					}
				}

				db.update(tb, values, where, null);
				values.clear();
			}

			Logger.log("ConversationDatabaseAdapter", "Update Messages: " + messages.size());

			db.setTransactionSuccessful();

		} catch (SQLiteException e) {
			e.printStackTrace();
			return false;
		} finally {
			db.endTransaction();
		}

		return true;
	}

	public void deleteMessage(ConversationId c, Message message) {

		SQLiteDatabase db = dbHelper.getWritableDatabase(this.databaseKey);
		final String tb = "messages_history_" + c.keyString();
		try {
			final String sql;
			// Deletes by msg_id when the server id is positive, and otherwise by local_msg_id
			// taken from getIdType.
			if (message.getId() != null && message.getId().compareTo(BigInteger.ZERO) > 0) {
				sql = "DELETE FROM " + tb
						+ " WHERE " + "msg_id" + " = " + message.getId();
			} else {
				sql = "DELETE FROM " + tb
						+ " WHERE " + "local_msg_id" + " = " + message.getIdType();
			}
			db.execSQL(sql);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		// The log shows the server id whenever it is non-null, even when it is 0 and the delete
		// used the local id.
		Logger.log("ConversationDatabaseAdapter", "Delete Message: " + (message.getId() != null ? message
				.getId().longValue() : message.getIdType()));
	}

	public boolean deleteMessages(ConversationId c, List<Message> messages) {

		// A null or empty list returns false without touching the database.
		if (messages == null || messages.size() == 0) {
			return false;
		}

		// Messages with a non-null id go into the msg_id list and the others into the local_msg_id
		// list.
		Pair<StringBuffer, StringBuffer> result = buildIdClauses2(messages);

		if (result != null) {
			return deleteMessagesByIdLists(c, result.first, result.second);
		}

		return false;
	}

	public boolean deleteMessagesByIds(ConversationId c, List<Message.MessageId> ids) {

		// Returns false when ids is empty, because buildIdClauses then returns null.
		Pair<StringBuffer, StringBuffer> result = buildIdClauses(ids);

		if (result == null) {
			return false;
		}

		return deleteMessagesByIdLists(c, result.first, result.second);
	}

	private boolean deleteMessagesByIdLists(ConversationId conversationId, StringBuffer idStatement,
											StringBuffer localIdStatement) {

		// Runs up to two DELETE statements, one for each non-null IN list. They run outside any
		// transaction, so each one commits on its own. The method returns false on a
		// SQLiteException.
		try {

			final SQLiteDatabase db = dbHelper.getWritableDatabase(this.databaseKey);
			final String tb = "messages_history_" + conversationId.keyString();

			if (idStatement != null) {
				final String sql = "DELETE FROM " + tb
						+ " WHERE " + "msg_id"
						+ " in " + idStatement.toString();
				db.execSQL(sql);
			}

			if (localIdStatement != null) {
				final String local_sql = "DELETE FROM " + tb
						+ " WHERE " + "local_msg_id"
						+ " in " + localIdStatement.toString();
				db.execSQL(local_sql);
			}

		} catch (SQLiteException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/* pendings Table Methods */
	public ArrayList<CloudAck> getPendingMessages() {

		SQLiteDatabase db = dbHelper.getReadableDatabase(this.databaseKey);
		// The column order matches the cursor indexes read below; inserting a column in the middle
		// would shift every later index.
		String[] columns = new String[]{
				"sender_id",
				"receiver_id",
				"receiver_type",
				"batch_token",
				"batch_size",
				"resend_type",
				"msg_id",
				"local_msg_id",
				"msg_chunk_num",
				"create_date",
				"data_type",
				"msg_data",
				"_id"
		};

		Date now = new Date();
		// Uses the same cutoff as removeExpiredPendingMessages, so expired rows are skipped here
		// even before they are deleted. Rows come oldest first.
		long time = now.getTime() - PENDING_EXPIRY_MILLIS;
		String where = "create_date" + " >= " + time;

		String orderBy = "create_date" + " ASC";
		ArrayList<CloudAck> ret = new ArrayList<CloudAck>();

		Cursor cursor = null;
		try {
			cursor = db.query("pending_messages", columns, where, null, null, null, orderBy);
			if (cursor.moveToFirst()) {
				do {
					// 컬럼 수가 많기 때문에 순서가 매우 중요함.

					final int sender_id = cursor.getInt(0);
					final int receiver_id = cursor.getInt(1);
					// Any receiver_type other than 1 is normalized to 0.
					final int receiver_type = cursor.getShort(2) == 1 ? 1 : 0;
					final float batch_token = cursor.getFloat(3);
					final float batch_size = cursor.getFloat(4);
					final short resend_type = cursor.getShort(5);
					final BigInteger msg_id = BigInteger.valueOf(cursor.getLong(6));
					final int local_msg_id = cursor.getInt(7);
					final int msg_chunk_num = cursor.getInt(8);
					final Date create_date = new Date(cursor.getLong(9));
					final short data_type = cursor.getShort(10);
					final byte[] data = cursor.getBlob(11);

					CloudAck pending = null;
					// A row with msg_data becomes a CloudContainer carrying the bytes, and a null
					// or empty blob becomes a plain CloudAck. This mirrors insertPendingMessages,
					// which writes msg_data only for a CloudContainer.
					if (data == null || data.length <= 0) {
						pending = new CloudAck();
					} else {
						pending = new CloudContainer();
						((CloudContainer) pending).setData(data);
					}

					pending.setSenderId(sender_id);
					pending.setReceiverId(receiver_id);
					pending.setReceiverType((byte) receiver_type);
					pending.setBatchToken(batch_token);
					pending.setBatchSize(batch_size);
					pending.setResendType(resend_type);
					pending.setMessageId(msg_id);
					pending.setLocalMessageId(local_msg_id);
					pending.setChunkNumber(msg_chunk_num);
					pending.setCreateDate(create_date);
					pending.setDataType(data_type);

					ret.add(pending);
				} while (cursor.moveToNext());
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		Logger.log("ConversationDatabaseAdapter","Load Pending Messages Size: " + ret.size());

		return ret;
	}

	public boolean insertPendingMessage(CloudAck message) {

		ArrayList<CloudAck> messages = new ArrayList<CloudAck>();
		messages.add(message);

		return insertPendingMessages(messages);
	}

	/**
	 * Upserts each entry with replace inside one transaction. A null message id leaves msg_id out
	 * of the row, and getCreateDate has to be non-null because its time is read without a check.
	 */
	public boolean insertPendingMessages(ArrayList<CloudAck> messages) {

		SQLiteDatabase db = dbHelper.getWritableDatabase(this.databaseKey);
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();

			for (CloudAck message : messages) {
				values.put("sender_id", message.getSenderId());
				values.put("receiver_id", message.getReceiverId());
				values.put("receiver_type", message.getReceiverType());
				values.put("batch_token", message.getBatchToken());
				values.put("batch_size", message.getBatchSize());
				values.put("resend_type", message.getResendType());

				if (message.getMessageId() != null) {
					values.put("msg_id", message.getMessageId().longValue());
				}

				values.put("local_msg_id", message.getLocalMessageId());
				values.put("msg_chunk_num", message.getChunkNumber());
				values.put("create_date", message.getCreateDate().getTime());
				values.put("data_type", message.getDataType());

				if (message instanceof CloudContainer) {
					values.put("msg_data", ((CloudContainer) message).getData());
				}

				db.replace("pending_messages", null, values);
				values.clear();

				// Logs each entry's data type and both ids as it is written, before the batch is
				// committed.
				Logger.log("ConversationDatabaseAdapter", "Insert Pending Messages: " + message.getDataType() + "/"
						+ message.getMessageId() + "/" + message.getLocalMessageId());
			}

			Logger.log("ConversationDatabaseAdapter", "Insert Pending Messages Size: " + messages.size());
			db.setTransactionSuccessful();

		} catch (SQLiteException e) {
			e.printStackTrace();
			return false;
		} finally {
			db.endTransaction();
		}

		return true;
	}

	public void removePendingMessage(int localMessageId) {

		SQLiteDatabase db = dbHelper.getWritableDatabase(this.databaseKey);
		try {
			// Deletes every pending row whose local_msg_id matches.
			final String sql = "DELETE FROM " + "pending_messages"
					+ " WHERE " + "local_msg_id"
					+ " = " + localMessageId;
			db.execSQL(sql);
			Logger.log("ConversationDatabaseAdapter", "Remove Pending Message: " + localMessageId);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	public void removeExpiredPendingMessages() {

		Date now = new Date();
		long time = now.getTime() - PENDING_EXPIRY_MILLIS;
		SQLiteDatabase db = dbHelper.getWritableDatabase(this.databaseKey);
		try {
			// Deletes rows with create_date strictly before the cutoff. getPendingMessages keeps
			// rows at or after it, so for the same instant the two methods split the rows with no
			// overlap.
			final String sql = "DELETE FROM " + "pending_messages"
					+ " WHERE " + "create_date"
					+ " < " + time;
			db.execSQL(sql);

			Logger.log("ConversationDatabaseAdapter", "Remove Expired Pending Messages");
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns one message's content into a summary by data type. Types other than 1, 3, 6 and 7 give
	 * null. meta has to be the class that matches type, because the casts assume it;
	 * searchMessagesByTypes builds meta from the same type it passes here.
	 */
	public static MessageSummary buildMessageSummary(int type, BigInteger msgId, int localId, MessageContent meta) {

		MessageSummary summary = null;

		switch (type) {
			case 1:
				TextContent textContent = (TextContent) meta;
				TextContent.LinkPreview linkPreview = textContent.getLinkPreview();

				// With a link preview, the text is the URL, then og:title, then og:description,
				// each followed by a space when present. Example: URL u and title t give "u t ".
				if (linkPreview != null) {

					String description = "";

					if (!TextUtils.isEmpty(linkPreview.getUrl())) {
						description += linkPreview.getUrl() + " ";
					}

					String ogTitle = LinkPreviewTags.getOgValue(linkPreview.getMetaTags(), "og:title");
					if (!TextUtils.isEmpty(ogTitle)) {
						description += ogTitle + " ";
					}

					String ogDescription = LinkPreviewTags.getOgValue(linkPreview.getMetaTags(), "og:description");
					if (!TextUtils.isEmpty(ogDescription)) {
						description += ogDescription + " ";
					}

					summary = new MessageSummary(MessageSummary.MessageTypes.TYPE_TEXT_LINK, new Message.MessageId(msgId, localId), description);
				} else {
					final String text = textContent.getText();
					summary = new MessageSummary(MessageSummary.MessageTypes.TYPE_TEXT, new Message.MessageId(msgId, localId), text);
				}
				break;
			case 3:
				AlbumMeta albumMeta = (AlbumMeta) meta;
				ArrayList<AlbumMeta.AttachmentItem> items = albumMeta.getItems();
				// Only the first attachment decides the result, and an empty item list gives null.
				// Example: a file named f with preview p gives "f p".
				if (!items.isEmpty()) {

					AlbumMeta.AttachmentItem item = items.get(0);

					// images, videos and contact cards get no summary
					if (item.getMimeType().startsWith("image")) {

					} else {
						if (item.getMimeType().startsWith("video")) {

						} else {
							if (item.getMimeType().startsWith("text/vcard")) {

							} else {
								String description = "";
								if (!TextUtils.isEmpty(item.getFileName())) {
									description += item.getFileName() + " ";
								}
								if (!TextUtils.isEmpty(item.getPreviewDescription())) {
									description += item.getPreviewDescription();
								}
								summary = new MessageSummary("FILE_OTHERS", new Message.MessageId(msgId, localId), description);
							}
						}
					}
				}

				break;
			case 6:
				LocationMetaData locationMetaData = (LocationMetaData) meta;
				// The location title and address, joined by a space when the title is present.
				String description = "";

				if (!TextUtils.isEmpty(locationMetaData.getTitle())) {
					description += locationMetaData.getTitle() + " ";
				}

				if (!TextUtils.isEmpty(locationMetaData.getAddress())) {
					description += locationMetaData.getAddress();
				}
				summary = new MessageSummary("LOCATION", new Message.MessageId(msgId, localId), description);
				break;
			case 7:
				BlastMetaData blastMetaData = (BlastMetaData) meta;
				// The blast title and body, joined by a space when the title is present.
				String sentence = "";

				if (!TextUtils.isEmpty(blastMetaData.getTitle())) {
					sentence += blastMetaData.getTitle() + " ";
				}

				final String body = blastMetaData.getBody();
				if (!TextUtils.isEmpty(body)) {
					sentence += body;
				}

				summary = new MessageSummary("BLAST", new Message.MessageId(msgId, localId), sentence);
				break;
			default:
				break;
		}

		return summary;
	}

	public HashMap<ConversationId, ArrayList<MessageSummary>> searchMessagesByTypes(ArrayList<ConversationId> cids,
																					ArrayList<String> types) {

		SQLiteDatabase db = dbHelper.getReadableDatabase(this.databaseKey);
		String[] columns = new String[]{
				"msg_id",
				"local_msg_id",
				"data_type",
				"msg_time",
				"meta_data"
		};

		// Maps labels to data_type values; labels not listed in the switch are ignored.
		String where = "";
		ArrayList<Integer> dataTypes = new ArrayList<Integer>();
		for (String type : types) {
			switch (type) {
				case MessageSummary.MessageTypes.TYPE_TEXT:
				case MessageSummary.MessageTypes.TYPE_TEXT_LINK:
					dataTypes.add(1);
					break;
				case MessageSummary.MessageTypes.TYPE_VOICE:
					dataTypes.add(2);
					break;
				case MessageSummary.MessageTypes.TYPE_LOCATION:
					dataTypes.add(6);
					break;
				case MessageSummary.MessageTypes.TYPE_BLAST:
					dataTypes.add(7);
					break;
				case MessageSummary.MessageTypes.TYPE_FILE_CONTACT:
				case MessageSummary.MessageTypes.TYPE_FILE_IMAGE:
				case MessageSummary.MessageTypes.TYPE_FILE_OTHERS:
				case MessageSummary.MessageTypes.TYPE_FILE_VIDEO:
					// All four FILE_ labels share data_type 3, so it is added only once.
					if (!dataTypes.contains(3)) {
						dataTypes.add(3);
					}
					break;
			}
		}

		// Example: TEXT, FILE_IMAGE and FILE_VIDEO give "data_type IN (1,3) AND status != 6". If
		// no label maps, the where clause stays empty, every row of each table is read, and rows
		// of types that get no parser are dropped below.
		if (dataTypes != null && dataTypes.size() > 0) {
			String tmp = "";
			for (int i = 0; i < dataTypes.size(); i++) {
				if (i == 0) {
					tmp += dataTypes.get(i);
				} else {
					tmp += "," + dataTypes.get(i);
				}
			}

			where = "data_type" + " IN (" + tmp + ") AND " + "status" + " != "
					+ 6;
		}

		HashMap<ConversationId, ArrayList<MessageSummary>> result = new HashMap<ConversationId, ArrayList<MessageSummary>>();
		for (ConversationId cid : cids) {

			Cursor cursor = null;
			ArrayList<MessageSummary> summaries = new ArrayList<MessageSummary>();

			try {
				cursor = db.query(
						"messages_history_" + cid.keyString(), columns, where, null, null, null, "msg_time" + " DESC");

				if (cursor.moveToFirst()) {
					do {
						BigInteger msgId = BigInteger.valueOf(cursor.getLong(0));
						int localId = cursor.getInt(1);
						int type = cursor.getInt(2);
						String content = cursor.getString(4);

						MessageContent meta = null;
						switch (type) {
							case 1:
								meta = new TextContent(content);
								break;
							case 3:
								meta = new AlbumMeta(content);
								break;
							case 6:
								meta = new LocationMetaData(content);
								break;
							case 7:
								meta = new BlastMetaData(content);
								break;
							default:
								break;
						}

						// Summaries are not filtered back to the requested labels. Asking for TEXT
						// also returns TEXT_LINK hits, because both share data_type 1.
						if (meta != null) {
							MessageSummary summary = buildMessageSummary(type, msgId, localId, meta);
							if (summary != null) {
								summaries.add(summary);
							}
						}

					} while (cursor.moveToNext());
					// A conversation is added to the map only when its query returned at least one
					// row, possibly with an empty summary list. Conversations with no rows or a
					// failed query are absent from the map.
					result.put(cid, summaries);
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}

		return result;
	}

	public ArrayList<Message> getRecentMediaMessages(ConversationId conversationId, int limit) {

		Cursor cursor = null;
		ArrayList<Message> messages = null;

		SQLiteDatabase db = dbHelper.getReadableDatabase(this.databaseKey);
		String[] columns = getMessageColumns();
		// Rows of data_type 5, newest first, at most limit of them.
		String where = "data_type" + " = " + 5;
		String orderBy = "msg_time" + " DESC LIMIT 0, " + limit;

		try {
			messages = new ArrayList<Message>();
			cursor = db.query(
					"messages_history_" + conversationId.keyString(), columns, where, null, null, null, orderBy);
			if (cursor.moveToFirst()) {
				do {
					Message message = readMessage(cursor, conversationId.getId(), conversationId.isGroup());
					messages.add(message);
				} while (cursor.moveToNext());
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return messages;
	}

	/**
	 * This order is the contract with readMessage, which reads columns by index 0 to 12, so any
	 * change has to be mirrored there. getMessageColumnList lists the same columns in the same
	 * order as one parenthesized string.
	 */
	private String[] getMessageColumns() {
		return new String[]{
				"sender_id",
				"receiver_id",
				"msg_id",
				"local_msg_id",
				"data_type",
				"msg_time",
				"meta_data",
				"meta_recall",
				"RESEND_TYPE",
				"status",
				"status_json",
				"is_read",
				"is_target_received"
		};
	}

	private String getMessageColumnList() {
		return "(sender_id,receiver_id,msg_id,local_msg_id,data_type,msg_time,meta_data,meta_recall,RESEND_TYPE,status,status_json,is_read,is_target_received)";
	}

	/**
	 * Builds a Message from a row projected with getMessageColumns: a StarredMessage carrying
	 * is_target_received when sender_id equals selfId, and a FlaggedMessage carrying is_read
	 * otherwise. The conversation id and group flag come from the caller, not from the row.
	 */
	private Message readMessage(Cursor cursor, final int id, final boolean is_group) {

		// 컬럼 순서가 중요함.
		final int _sender_id = cursor.getInt(0);
		final int _receiver_id = cursor.getInt(1);
		final BigInteger _message_id = BigInteger.valueOf(cursor.getLong(2));
		final int _local_message_id = cursor.getInt(3);
		cursor.getInt(4);
		final Date _message_time = new Date(cursor.getLong(5));

		final String _meta_content = cursor.getString(6);
		MessageContent _meta = null;
		if (!TextUtils.isEmpty(_meta_content)) {
			// A generic MessageContent is parsed first only to read its type, then reparsed as the
			// matching subclass. Types not listed keep the generic instance, and an empty
			// meta_data gives null content.
			_meta = new MessageContent(_meta_content);
			if (_meta.getType() == 1) {
				_meta = new TextContent(_meta_content);
			} else if (_meta.getType() == 2) {
				_meta = new AudioContent(_meta_content);
			} else if (_meta.getType() == 3) {
				_meta = new AlbumMeta(_meta_content);
			} else if (_meta.getType() == 6) {
				_meta = new LocationMetaData(_meta_content);
			} else if (_meta.getType() == 7) {
				_meta = new BlastMetaData(_meta_content);
			} else if (_meta.getType() == 5 || _meta.getType() == 4) {
				_meta = new MessageContent(_meta_content);
			}
		}

		final String _recall = cursor.getString(7);
		RecallMetaData _recallMetaData = null;
		if (!TextUtils.isEmpty(_recall)) {
			_recallMetaData = new RecallMetaData(_recall);
		}

		final short _resend_type = cursor.getShort(8);
		final int _status = cursor.getInt(9);
		cursor.getString(10);
		final boolean _is_read = cursor.getInt(11) == 1;
		final boolean _is_target_read_received = cursor.getInt(12) == 1;

		// message와 sender/receiver 관계 설정
		Message msg = null;
		if (this.selfId == _sender_id) {
			msg = new StarredMessage(_message_id, _local_message_id, _sender_id, _receiver_id, id, is_group,
					_status, _resend_type, _message_time, _meta, _recallMetaData, _is_target_read_received);
		} else {
			msg = new FlaggedMessage(_message_id, _local_message_id, _sender_id, _receiver_id, id, is_group,
					_status, _resend_type, _message_time, _meta, _recallMetaData, _is_read);
		}

		return msg;
	}

	/**
	 * Splits ids into two parenthesized comma lists: ids with a server id go into the first, and
	 * the rest add getType to the second. It returns null when ids is empty; otherwise any list
	 * that received nothing is null in the pair. Example: 900, local 3 and 901 give "(900,901)"
	 * and "(3)".
	 */
	public Pair<StringBuffer, StringBuffer> buildIdClauses(List<Message.MessageId> ids) {
		StringBuffer idStatement = new StringBuffer();
		StringBuffer localIdStatement = new StringBuffer();
		idStatement.append("(");
		localIdStatement.append("(");

		boolean isIdEmpty = true;
		boolean isLocalIdEmpty = true;

		for (Message.MessageId msgId : ids) {
			if (msgId.getId() != null) {
				if (!isIdEmpty) {
					idStatement.append(",");
				}
				idStatement.append(msgId.getId().longValue());
				isIdEmpty = false;
			} else {
				if (!isLocalIdEmpty) {
					localIdStatement.append(",");
				}
				localIdStatement.append(msgId.getType());
				isLocalIdEmpty = false;
			}
		}

		idStatement.append(")");
		localIdStatement.append(")");

		if (!isIdEmpty || !isLocalIdEmpty) {
			return Pair.create(isIdEmpty ? null : idStatement, isLocalIdEmpty ? null : localIdStatement);
		}

		return null;
	}

	/**
	 * Does the same split for whole messages, using getId for the first list and getIdType for the
	 * second. deleteMessages passes the result to deleteMessagesByIdLists.
	 */
	public Pair<StringBuffer, StringBuffer> buildIdClauses2(List<Message> messages) {
		StringBuffer idStatement = new StringBuffer();
		StringBuffer localIdStatement = new StringBuffer();
		idStatement.append("(");
		localIdStatement.append("(");

		boolean isIdEmpty = true;
		boolean isLocalIdEmpty = true;

		for (Message msg : messages) {
			if (msg.getId() != null) {

				if (!isIdEmpty) {
					idStatement.append(",");
				}

				idStatement.append(msg.getId().longValue());
				isIdEmpty = false;
			} else {

				if (!isLocalIdEmpty) {
					localIdStatement.append(",");
				}

				localIdStatement.append(msg.getIdType());
				isLocalIdEmpty = false;
			}
		}

		idStatement.append(")");
		localIdStatement.append(")");

		if (!isIdEmpty || !isLocalIdEmpty) {
			return Pair.create(isIdEmpty ? null : idStatement, isLocalIdEmpty ? null : localIdStatement);
		}

		return null;
	}
}
