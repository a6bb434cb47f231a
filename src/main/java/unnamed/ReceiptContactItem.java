/*
 * Holds one contact row of the message info's receipt lists, with its time and divider style.
 */
package unnamed;

import java.util.Date;

/**
 * A member who read or received the message, in the message info; the divider under the last
 * one of a section runs edge to edge.
 */
public class ReceiptContactItem extends ChatItem {
    /**
     * Set once by the constructor; no setter replaces it.
     */
    private Contact contact;
    private Date date;
    /**
     * False until setShowDivider(true) is called; hasFullSeparator returns it unchanged.
     */
    private boolean showDivider;

    public ReceiptContactItem(Contact contact) {
        this.contact = contact;
    }

    public Contact getContact() {
        return contact;
    }

    /**
     * When they did it; the message state answer gives no time, so none is shown.
     */
    public Date getDate() {
        return date;
    }

    public boolean hasFullSeparator() {
        return showDivider;
    }

    public void setShowDivider(boolean showDivider) {
        this.showDivider = showDivider;
    }
}
