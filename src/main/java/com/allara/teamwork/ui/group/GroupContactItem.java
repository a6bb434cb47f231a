/*
 * Holds one contact as an entry in a group list, together with two independent flags, pinned and
 * flagged. Both flags start false and change only through their setters. Nothing here ties either
 * flag to the contact.
 */
package com.allara.teamwork.ui.group;

import unnamed.Contact;

public class GroupContactItem extends GroupItem {

    private Contact contact;
    private boolean pinned;
    private boolean flagged;

    public GroupContactItem(Contact contact) {
        this.contact = contact;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }
}
