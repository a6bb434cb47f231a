/*
 * Holds one recent-call row: the contact, which is null when the number matched no contact, the
 * time of the call and the dialed phone field. For filtering it matches either the name or the
 * number, but never both.
 */
package com.allara.teamwork.ui.recent.fab;

import android.text.TextUtils;

import java.util.Date;
import java.util.Locale;

import unnamed.Contact;
import unnamed.CustomField;
import unnamed.Filterable2;

public class RecentItem implements Filterable2 {
    private Contact contact;
    private Date time;
    private CustomField phone;

    public RecentItem(Contact contact, Date time, CustomField phone) {
        this.contact = contact;
        this.time = time;
        this.phone = phone;
    }

    public Contact getContact() {
        return contact;
    }

    public Date getTime() {
        return time;
    }

    public CustomField getPhone() {
        return phone;
    }

    @Override
    public boolean matches(String text) {
        // The match is a case-insensitive substring test in the default locale. A contact named
        // "Ann Lee" matches "lee", but a number is tested only when there is no contact, so typing
        // digits finds only rows without a contact.
        boolean result = true;

        if (contact != null) {
            String name = contact.getDisplayName();
            if (!TextUtils.isEmpty(name) && name.toLowerCase(Locale.getDefault()).contains(text.toLowerCase(Locale.getDefault()))) {
                return result;
            }
        }
        else {
            String value = phone.getValue();
            if (!TextUtils.isEmpty(value) && value.toLowerCase(Locale.getDefault()).contains(text.toLowerCase(Locale.getDefault()))) {
                return result;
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
}
