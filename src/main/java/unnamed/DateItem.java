/*
 * A row model that holds one time, set once at construction.
 */
package unnamed;

import java.util.Date;

/**
 * A time line of the message info.
 */
public class DateItem extends ChatItem {
    private Date time;

    public DateItem(Date time) {
        this.time = time;
    }

    public Date getTime() {
        return time;
    }
}
