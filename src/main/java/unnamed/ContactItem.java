/*
 * Wraps a Contact together with a list of custom-field participants as a selectable list item
 * sorted by display name. Matching looks at the display name first, then at each participant's
 * value, as case-insensitive substrings. addKeyword and removeKeyword do nothing for this type.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

public class ContactItem implements Filterable2, Selectable, Comparable {
    private Contact contact;
    private ArrayList<CustomField> participants;

    private boolean selected;

    @Override
    public int compareTo(Object another) {
        ContactItem other = (ContactItem) another;
        return this.compareName(other);
    }

    public ContactItem(Contact contact, ArrayList<CustomField> participants) {
        this.contact = contact;
        // The list is stored as passed, not copied, so later changes the caller makes to it are
        // seen by matches.
        this.participants = participants;
    }

    public Contact getContact() {
        return contact;
    }

    public ArrayList<CustomField> getParticipants() {
        return participants;
    }

    @Override
    public boolean matches(String keyword) {
        String contactName = contact.getDisplayName();
        // Unlike the other item types, this method has no empty check. An empty keyword matches
        // any contact with a non-empty name, and the keyword must not be null.
        if (!TextUtils.isEmpty(contactName) && contactName.toLowerCase(Locale.getDefault()).contains(keyword.toLowerCase(Locale.getDefault()))) {
            return true;
        }
        else {
            for (CustomField p : participants) {
                if (p.getValue().toLowerCase(Locale.getDefault()).contains(keyword.toLowerCase(Locale.getDefault())))
                    return true;
            }
        }
        return false;
    }

    @Override
    public void addKeyword(String keyword) {

    }

    @Override
    public void removeKeyword(String keyword) {

    }

    @Override
    public boolean getSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int compareName(ContactItem other) {
        // Case-sensitive ordering by display name; a null name on either side throws.
        return this.contact.getDisplayName().compareTo(other.getContact().getDisplayName());
    }
}
