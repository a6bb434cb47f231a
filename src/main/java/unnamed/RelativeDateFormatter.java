/*
 * Turns a Date into a short label relative to now, in four variants that share one pattern. Each
 * first compares the elapsed milliseconds with a window of seven or two days and formats older
 * dates in full. Inside the window it compares the day of the month of now, of the date and of
 * yesterday to choose today, yesterday or another form. All use the default locale and time zone
 * and read the clock themselves, so results depend on the time of the call.
 */
package unnamed;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import com.allara.teamwork.R;

public class RelativeDateFormatter {

    /**
     * Within a week gives today, yesterday or the weekday name; older dates give dd/MM/yyyy.
     */
    public static String getWeekRelativeDate(Context context, Date date) {

        long now = new Date().getTime();
        // Seven days is 604,800,000 ms; a date exactly that old still falls inside the window.
        long daysMilliseconds = TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS);
        String relativeDate;
        long diff = now - date.getTime();
        // diff is now minus date, so a date in the future has a negative diff and stays inside the
        // window.
        if (diff > daysMilliseconds) {
            relativeDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date);
        } else {
            // Comparing only the day of the month works for past dates here: a week back spans at
            // most eight calendar days, and their day numbers never repeat.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(now);
            int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.setTime(date);
            int otherDay = calendar.get(Calendar.DAY_OF_MONTH);
            // day of month of yesterday, also across month boundaries
            calendar.setTimeInMillis(now);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            // Example: now is 1 March in a non-leap year, so yesterdayDay is 28 and a date on 28
            // February reads as yesterday.
            int yesterdayDay = calendar.get(Calendar.DAY_OF_MONTH);

            if (nowDay == otherDay) {
                relativeDate = context.getString(R.string.text_today);
            } else if (otherDay == yesterdayDay) {
                relativeDate = context.getString(R.string.text_yesterday);
            } else {
                // EEEE gives the full weekday name in the default locale, such as Tuesday.
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.getDefault());
                relativeDate = sdf.format(date);
            }
        }
        return relativeDate;
    }

    /**
     * Same as getWeekRelativeDate, except that a date from today shows its 24-hour time instead of
     * the today label.
     */
    public static String getWeekRelativeTime(Context context, Date date) {

        long now = new Date().getTime();
        long daysMilliseconds = TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS);
        String relativeDate;
        long diff = now - date.getTime();
        if (diff > daysMilliseconds) {
            relativeDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(now);
            int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.setTime(date);
            int otherDay = calendar.get(Calendar.DAY_OF_MONTH);
            // day of month of yesterday, also across month boundaries
            calendar.setTimeInMillis(now);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            int yesterdayDay = calendar.get(Calendar.DAY_OF_MONTH);

            if (nowDay == otherDay) {
                // HH:mm is 24-hour, so 3:07 pm shows as 15:07.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                relativeDate = sdf.format(date);
            } else if (otherDay == yesterdayDay) {
                relativeDate = context.getString(R.string.text_yesterday);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.getDefault());
                relativeDate = sdf.format(date);
            }
        }
        return relativeDate;
    }

    /**
     * Two-day variant of getWeekRelativeDate, with dd/MM/yyyy in place of weekday names.
     */
    public static String getTwoDayRelativeDate(Context context, Date date) {

        long now = new Date().getTime();
        // The window is 2 days, 172,800,000 ms; in it today and yesterday get their labels, and the
        // day before yesterday gets the date as older days do.
        long daysMilliseconds = TimeUnit.MILLISECONDS.convert(2, TimeUnit.DAYS);
        String relativeDate;
        long diff = now - date.getTime();
        if (diff > daysMilliseconds) {
            relativeDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(now);
            int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.setTime(date);
            int otherDay = calendar.get(Calendar.DAY_OF_MONTH);
            // day of month of yesterday, also across month boundaries
            calendar.setTimeInMillis(now);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            int yesterdayDay = calendar.get(Calendar.DAY_OF_MONTH);

            if (nowDay == otherDay) {
                relativeDate = context.getString(R.string.text_today);
            } else if (otherDay == yesterdayDay) {
                relativeDate = context.getString(R.string.text_yesterday);
            } else {
                relativeDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date);
            }
        }
        return relativeDate;
    }

    /**
     * Older than 2 days gives month name, day and time. The same day gives minutes ago under an
     * hour, otherwise today with the time. Yesterday gives yesterday with the time, and the day
     * before it gives month name, day and time as older dates do.
     */
    public static String getRelativeDateTime(Context context, Date date) {

        // Example at 15:30: a date from 15:05 today gives 25 followed by the minutes-ago text, and
        // one from 14:10 gives the today text with 2:10 PM in an English locale.
        long now = new Date().getTime();
        long daysMilliseconds = TimeUnit.MILLISECONDS.convert(2, TimeUnit.DAYS);
        String relativeDate;
        long diff = now - date.getTime();
        if (diff > daysMilliseconds) {
            // Example output in an English locale: March 05, 3:07 PM; no year is shown.
            relativeDate = new SimpleDateFormat("MMMM dd, h:mm a", Locale.getDefault()).format(date);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(now);
            int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.setTime(date);
            int otherDay = calendar.get(Calendar.DAY_OF_MONTH);
            // day of month of yesterday, also across month boundaries
            calendar.setTimeInMillis(now);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            int yesterdayDay = calendar.get(Calendar.DAY_OF_MONTH);

            SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.getDefault());
            if (nowDay == otherDay) {
                long duration = now - date.getTime();
                // HOURS.convert truncates, so 59 minutes 59 seconds still counts as under an hour,
                // and 60 minutes gives the today form.
                if (TimeUnit.HOURS.convert(duration, TimeUnit.MILLISECONDS) >= 1) {
                    relativeDate = context.getString(R.string.text_today) + ", " + sdf.format(date);
                } else {
                    // Also truncated: a date 40 seconds old gives 0 minutes ago.
                    long nowMinutes = TimeUnit.MINUTES.convert(duration, TimeUnit.MILLISECONDS);
                    relativeDate = nowMinutes + " " + context.getString(R.string.text_minutes_ago);
                }
            } else if (otherDay == yesterdayDay) {
                relativeDate = context.getString(R.string.text_yesterday) + ", " + sdf.format(date);
            } else {
                relativeDate = new SimpleDateFormat("MMMM dd, h:mm a", Locale.getDefault()).format(date);
            }
        }
        return relativeDate;
    }
}
