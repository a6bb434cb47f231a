/*
 * A row model that holds the day's date, set once.
 */
package unnamed;

import java.util.Date;

/**
 * The header above the first message of a day.
 */
public class DateHeaderItem extends ChatItem {
    private Date date;

    public DateHeaderItem(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }
}
