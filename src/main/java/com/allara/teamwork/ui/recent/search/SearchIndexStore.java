/*
 * Keeps a full-text index of message summaries, with one table per conversation named FTS_ plus
 * that conversation's keyString. indexMessages creates tables as needed and inserts all summaries
 * in one transaction. deleteIndexes drops the tables of the given conversations. searchMessages
 * runs a prefix MATCH on each conversation's table and returns the matching message ids per
 * conversation, filtered by type.
 */
package com.allara.teamwork.ui.recent.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unnamed.ConversationDatabaseAdapter;
import unnamed.ConversationId;
import unnamed.Message;

public class SearchIndexStore
{
	private SearchIndexDbHelper dbHelper;
	private String dbKey;

	public SearchIndexStore (Context context) {
		dbKey = "";
		this.dbHelper = new SearchIndexDbHelper(context);
	}

	public void close() {
		dbHelper.close();
	}

	public void indexMessages(HashMap<ConversationId, ArrayList<ConversationDatabaseAdapter.MessageSummary>> messageSets) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		for(Map.Entry<ConversationId, ArrayList<ConversationDatabaseAdapter.MessageSummary>> messageSet : messageSets.entrySet()) {
			ConversationId conversation = messageSet.getKey();
			ArrayList<ConversationDatabaseAdapter.MessageSummary> summaries = messageSet.getValue();

			// The table must exist before inserting. Its name must match the "FTS_" + keyString
			// form used for the insert and in searchMessages.
			dbHelper.ensureTable(conversation.keyString());

			try {
				// One ContentValues is reused for all rows. Every row sets all four keys, so no
				// value is carried over from the previous summary.
				ContentValues values = new ContentValues();
				for(ConversationDatabaseAdapter.MessageSummary summary : summaries) {
					values.put("msg_id", summary.messageId.getId().longValue());
					values.put("local_msg_id", summary.messageId.getType());
					values.put("type", summary.type);
					values.put("search_criteria", summary.text);
					db.insert("FTS_"+conversation.keyString(), null, values);
				}
			}
			catch(SQLiteException e) {
				e.printStackTrace();
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public void deleteIndexes(ArrayList<ConversationId> sessions) {
		ArrayList<String> sessionIds = new ArrayList<>();
		for(ConversationId session : sessions) {
			sessionIds.add(session.keyString());
		}
		dbHelper.dropTables(sessionIds);
	}

	public HashMap<ConversationId, ArrayList<Message.MessageId>> searchMessages(ArrayList<ConversationId> sessions, String search, ArrayList<String> types) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] columns = {
				"msg_id",
				"local_msg_id",
				"type"
		};
		// The trailing * makes a prefix query: "hel" matches "hello". The text is bound as an
		// argument rather than joined into the SQL, but FTS query syntax inside it still applies.
		String[] args = { search+"*" };
		HashMap<ConversationId, ArrayList<Message.MessageId>> results = new HashMap<>();
		for(ConversationId session : sessions) {
			ArrayList<Message.MessageId> msgIds = new ArrayList<>();
			Cursor cursor = null;
			try {
				cursor = db.query("FTS_" + session.keyString(), columns, "search_criteria MATCH ?", args, null, null, null);
				if(cursor.moveToFirst()) {
					do {
						BigInteger messageId = BigInteger.valueOf(cursor.getLong(0)); // Id
						int localMessageId = cursor.getInt(1); // Local Id
						String type = cursor.getString(2); // type

						// Save result
						if(!types.contains(type)) continue;
						msgIds.add(new Message.MessageId(messageId, localMessageId));
					}
					while(cursor.moveToNext());

					// Only conversations with at least one matching row get an entry, and that
					// list may be empty if every row was filtered out. A conversation whose table
					// is missing raises a SQLiteException, which is printed before the loop moves
					// on.
					results.put(session, msgIds);
				}
			} catch(SQLiteException se) {
				se.printStackTrace();
			}
			finally {
				if(cursor != null) cursor.close();
			}
		}
		return results;
	}
}
