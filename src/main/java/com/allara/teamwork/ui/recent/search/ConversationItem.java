/*
 * Holds a recipient state and an optional message under a title for the adapter's conversation
 * rows. matches always returns false and the keyword methods do nothing, so keyword filtering
 * through Filterable2 never selects or changes it.
 */
package com.allara.teamwork.ui.recent.search;

import unnamed.Message;
import unnamed.VersionedState;

public class ConversationItem extends SearchItem {
    private VersionedState recipient;
    private Message message;

    public ConversationItem(String title, VersionedState recipient, Message message) {
        super(title);

        this.recipient = recipient;
        // May be null; the adapter then shows the row as a draft with an empty time.
        this.message = message;
    }

    public VersionedState getRecipient() {
        return recipient;
    }

    public Message getMessage() {
        return message;
    }

    @Override
    public boolean matches(String keyword) {
        return false;
    }

    @Override
    public void addKeyword(String keyword) {
        // do nothing
    }

    @Override
    public void removeKeyword(String keyword) {
        // do nothing
    }
}
