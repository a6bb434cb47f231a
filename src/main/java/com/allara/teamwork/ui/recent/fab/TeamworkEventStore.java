/*
 * Stores and reads per-user event rows in the teamworkevent table of an encrypted SQLite database
 * opened through TeamworkEventDbHelper with databaseKey. insertEvent writes one row in its own
 * transaction. queryCallEvents lists the 'call' rows newest first, and queryEventsByAction counts
 * rows per (action, id) pair, optionally narrowed by action values and a recent time window. Both
 * queries rebuild each row as a TeamworkEvent, and all three methods print a SQLiteException
 * instead of throwing it.
 */
package com.allara.teamwork.ui.recent.fab;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

public class TeamworkEventStore
{
	private TeamworkEventDbHelper dbHelper;
	/**
	 * Passed to every getWritableDatabase and getReadableDatabase call, so each method opens the
	 * database with the same key.
	 */
	private String databaseKey;
	private int userId;

	public TeamworkEventStore (Context context, int userId) {
		// The native libraries must be loaded before the helper opens any database, so this runs
		// before dbHelper is created.
		SQLiteDatabase.loadLibs(context);
		this.userId = userId;
		this.databaseKey = "";
		this.dbHelper = new TeamworkEventDbHelper(context, userId);
	}

	public void close() {
		dbHelper.close();
	}

	public void insertEvent(TeamworkEvent event) {
		SQLiteDatabase db = dbHelper.getWritableDatabase(databaseKey);
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			// Time is stored as epoch milliseconds, which the time filter compares against and the
			// queries turn back into a Date with new Date(long).
			values.put("time", event.getTime().getTime());
			values.put("action", event.getAction());
			values.put("id", event.getId());
			// With no meta the column is not set at all, so no "null" text is written.
			if(event.getMeta() != null) {
				values.put("meta", event.getMeta().toString());
			}
			db.insert("teamworkevent", null, values);
			// Success is marked only after the insert, so a SQLiteException skips it and
			// endTransaction rolls the row back.
			db.setTransactionSuccessful();
		}
		catch(SQLiteException se) {
			se.printStackTrace();
		}
		finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns every row whose action is exactly 'call', newest time first. On a query error it
	 * returns what was read before the error, possibly an empty list.
	 */
	public ArrayList<TeamworkEvent> queryCallEvents() {
		SQLiteDatabase db = dbHelper.getReadableDatabase(databaseKey);
		ArrayList<TeamworkEvent> results = new ArrayList<>();
		Cursor cursor = null;
		String q = "SELECT " +
				"time" + ", " +
				"action" + ", " +
				"id" + ", " +
				"meta" +
				" FROM " + "teamworkevent" +
				" WHERE " + "action" + " = 'call' " +
				"ORDER BY time DESC";
		try {
			Log.i("SQLPrint", q);
			cursor = db.rawQuery(q, null);
			// When moveToFirst is false there are no rows and the list stays empty.
			if(cursor.moveToFirst()) {
				do {
					Date time = new Date(cursor.getLong(0)); //  time
					String action = cursor.getString(1); //  action
					String id = cursor.getString(2); // id
					JSONObject meta = null;
					// A null or malformed meta string makes the JSONObject constructor throw; the
					// catch leaves meta null and the event is still added.
					try {
						meta = new JSONObject(cursor.getString(3)); // meta
					} catch(Exception ex) {
						ex.printStackTrace();
					}

					// Save result
					results.add(new TeamworkEvent(time, action, id, meta));
				}
				while(cursor.moveToNext());
			}
		}
		catch(SQLiteException se) {
			se.printStackTrace();
		}
		finally {
			// Closing in finally releases the cursor even when rawQuery or a column read fails.
			if(cursor != null) cursor.close();
		}
		return results;
	}


	/**
	 * Groups rows by (action, id) and returns the most frequent groups first, at most limit of
	 * them. Each action value is escaped with sqlEscapeString. The action conditions are joined
	 * with OR.
	 */
	public ArrayList<TeamworkEvent> queryEventsByAction(ArrayList<String> actions, long sinceMillisAgo, int limit) {
		SQLiteDatabase db = dbHelper.getReadableDatabase(databaseKey);
		ArrayList<TeamworkEvent> results = new ArrayList<>();
		Cursor cursor = null;
		try {
			// Example: actions ["call", "chat"] gives action = 'call' OR action = 'chat'. A null
			// or empty list adds no action condition.
			String whereAction = "";
			if(actions != null && actions.size() > 0) {
				for(int i=0; i< actions.size() ; i++) {
					whereAction += (i > 0 ? " OR " : "") + "action" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(actions.get(i)));
				}
			}

			String whereTime = "";
			// Zero or a negative value adds no time condition. Example: 3600000 keeps rows whose
			// time is at least now minus one hour.
			if(sinceMillisAgo > 0) {
				Date fromTime = new Date(new Date().getTime() - sinceMillisAgo);
				whereTime += "time" + " >= " + fromTime.getTime();
			}

			// The OR list is wrapped in parentheses so that a following AND binds to the whole
			// list, as in (action = 'a' OR action = 'b') AND time >= t. Without them the time
			// limit would apply only to the last action.
			String where = "";
			if(!TextUtils.isEmpty(whereAction)) {
				where += "(" + whereAction + ")";
			}
			if(!TextUtils.isEmpty(whereTime)) {
				where += (!TextUtils.isEmpty(where) ? " AND " : "") + whereTime;
			}

			// With no conditions the WHERE clause is left out and all rows are grouped. ORDER BY
			// uses the COUNT alias from the select list.
			String q = "SELECT count(*) AS COUNT, " +
										 "time" + ", "+
										 "action" + ", " +
										 "id" + ", " +
										 "meta" +
									" FROM " + "teamworkevent" +
									(!TextUtils.isEmpty(where) ? " WHERE " + where : "") +
									" GROUP BY action, id" +
									" ORDER BY COUNT DESC" +
									" LIMIT " + limit;

			Log.i("SQLPrint", q);

			cursor = db.rawQuery(q, null);

			if(cursor.moveToFirst()) {
				do {
					// Because the count takes column 0, every other column sits one index later
					// than in queryCallEvents.
					int count = cursor.getInt(0); // count
					Date time = new Date(cursor.getLong(1)); //  time
					String action = cursor.getString(2); //  action
					String id = cursor.getString(3); // id
					JSONObject meta = null;
					try {
						meta = new JSONObject(cursor.getString(4)); // meta
					} catch(Exception ex) {
						ex.printStackTrace();
					}

					// Save result
					results.add(new TeamworkEvent(time, action, id, meta));
				}
				while(cursor.moveToNext());
			}
		}
		catch(SQLiteException se) {
			se.printStackTrace();
		}
		finally {
			if(cursor != null) cursor.close();
		}
		return results;
	}

}
