package unnamed;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.support.annotation.VisibleForTesting;

import java.util.Calendar;

/**
 * Utilities for managing credit card expiry dates.
 */
public class ExpiryDateUtils {

    /**
     * Expiry years above this value are rejected by isNotExpiredAt.
     */
    public static final int MAX_YEAR = 9980;

    /**
     * Checks to see if a {@link String} contains a valid month value.
     * @param month the expiry month
     * @return {@code true} if it's a valid value, {@code false} otherwise.
     */
    public static boolean isValidMonth(@Nullable String month) {
        if (month == null) {
            return false;
        }

        try {
            // "1" and "01" both parse to 1. Empty or non-numeric text ends in the exception and is
            // rejected.
            int monthValue = Integer.parseInt(month);
            return (monthValue > 0 && monthValue <= 12);
        } catch (NumberFormatException exc) {
            return false;
        }
    }

    /**
     * The first two characters are the month and the rest is the year. "1224" gives ["12", "24"],
     * "123" gives ["12", "3"] and "1" gives ["1", ""].
     */
    @NonNull @Size(2)
    public static String[] splitExpiry(@NonNull @Size(max = 4) String expiry) {

        String[] output = new String[2];

        if (expiry.length() >= 2) {
            output[0] = expiry.substring(0, 2);
            output[1] = expiry.substring(2);
        } else {
            output[0] = expiry;
            output[1] = "";
        }

        return output;
    }

    public static boolean isNotExpired(int monthValue, int yearValue) {
        // This uses the device clock and the default time zone.
        return isNotExpiredAt(monthValue, yearValue, Calendar.getInstance());
    }

    /**
     * Method that will determine if a credit card is not yet expired at the given day,
     * given the last day of the {@code expMonth} in {@code expYear}.
     *
     * @param expMonth the expiry month
     * @param expYear the expiry year
     * @param today a {@link Calendar} object representing the current day
     * @return <code>true</code> if the card has not expired, <code>false</code> otherwise
     */
    @VisibleForTesting
    public static boolean isNotExpiredAt(int expMonth, int expYear, @NonNull Calendar today) {
        // expYear is compared with the full calendar year, so it must be four digits, such as 2027
        // and not 27. expandYear turns a two-digit year into one.
        if (expMonth < 1 || expMonth > 12 || expYear < 0 || expYear > MAX_YEAR) {
            return false;
        }

        int todaysYear = today.get(Calendar.YEAR);

        // The month matters only within the same year. A card stays valid through its whole expiry
        // month.
        if (expYear < todaysYear) {
            return false;
        } else if (expYear > todaysYear) {
            return true;
        }

        // Calendar months are zero-based, so add one to compare with expMonth.
        return expMonth >= today.get(Calendar.MONTH) + 1;
    }

    /**
     * Will create a string of four digits from the month and year.
     *
     * @param month month as an int
     * @param year year as an int
     * @return String formatted with MMYY
     */
    public static String formatExpiry(@IntRange(from = 1, to = 12) int month,
                               @IntRange(from = 0, to = 9999) int year) {

        // For example, month 3 with year 2027 gives "0327", and month 3 with year 5 gives "0305".
        String monthStr = String.valueOf(month);
        if (monthStr.length() == 1) {
            monthStr = '0' + monthStr;
        }

        String yearStr = String.valueOf(year);
        // A three-digit year gives an empty string instead of MMYY.
        if (yearStr.length() == 3) {
            return "";
        }

        if (yearStr.length() > 2) {
            yearStr = yearStr.substring(yearStr.length() - 2);
        } else if (yearStr.length() == 1) {
            yearStr = '0' + yearStr;
        }

        return monthStr + yearStr;
    }

    @IntRange(from = 1000, to = 9999)
    public static int expandYear(@IntRange(from = 0, to = 99) int inputYear) {
        return expandYearAt(inputYear, Calendar.getInstance());
    }

    @IntRange(from = 1000, to = 9999)
    @VisibleForTesting
    public static int expandYearAt(@IntRange(from = 0, to = 99) int inputYear, @NonNull Calendar today) {
        int todaysYear = today.get(Calendar.YEAR);
        // This picks the century that puts the two-digit year nearest to today. In 2095, 5 becomes
        // 2105. In 2005, 95 becomes 1995. In 2050, 30 becomes 2030.
        int todaysCenturyYear = (todaysYear / 100);
        int todaysYearInCentury = todaysYear % 100;

        if ((todaysYearInCentury > 80) && (inputYear < 20)) {
            todaysCenturyYear++;
        } else if ((todaysYearInCentury < 20) && (inputYear > 80)) {
            todaysCenturyYear--;
        }

        return (todaysCenturyYear * 100) + inputYear;
    }
}
