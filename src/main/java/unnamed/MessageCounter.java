/*
 * Persists a rolling counter in private SharedPreferences. nextCount reads, increments and stores
 * it under the one class lock, so callers within the process get distinct values.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class MessageCounter
{
	private static final String PREFS_NAME = "LOCAL_MESSAGE_DATA";
	private static final String COUNT_KEY = "LOCAL_APP_MSG_COUNT";

	private static synchronized void saveCount(Context ctx, int id)
	{
		SharedPreferences preferences = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(COUNT_KEY, id);
		editor.commit();
	}


	private static synchronized int loadCount(Context ctx)
	{
		SharedPreferences preferences = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// With nothing stored the count is 1, so the first nextCount returns 2.
		return preferences.getInt(COUNT_KEY, 1);
	}


	public static synchronized int nextCount(Context ctx)
	{
		int currIdx = loadCount(ctx);
		// The modulo turns (Integer.MAX_VALUE - 1) + 1 into 0 instead of letting it overflow;
		// commit writes synchronously before the value is returned.
		int nextIdx = (currIdx + 1) % Integer.MAX_VALUE;
		saveCount(ctx, nextIdx);
		return nextIdx;
	}
}
