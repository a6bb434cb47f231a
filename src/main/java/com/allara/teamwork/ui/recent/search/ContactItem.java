/*
 * Wraps an AliasedContactItem as a titled search entry. Keyword matching and keyword add/remove go
 * to the wrapped item, and the adapter reads the contact and alias from it to draw a contact row.
 */
package com.allara.teamwork.ui.recent.search;

import unnamed.AliasedContactItem;
import unnamed.Contact;

public class ContactItem extends SearchItem {
    private AliasedContactItem item;

    public ContactItem(String title, AliasedContactItem item) {
        super(title);

        this.item = item;
    }

    public Contact getContact() {
        return item.getContact();
    }

    public AliasedContactItem getItem() {
        return item;
    }

    @Override
    public boolean matches(String keyword) {
        return item.matches(keyword);
    }

    @Override
    public void addKeyword(String keyword) {
        item.addKeyword(keyword);
    }

    @Override
    public void removeKeyword(String keyword) {
        item.removeKeyword(keyword);
    }
}
