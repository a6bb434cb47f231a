/*
 * Holds at most one DraftMessage per account and conversation in a concurrent map. Saving for a
 * pair already present replaces its draft, and a lookup with nothing saved returns null.
 */
package com.allara.teamwork.ui.chat;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the drafts of the chats of each account while the app runs, so that a chat opened again
 * finds its text, mentions and reply where they were left.
 */
public class ChatController {
    private ConcurrentHashMap<String, DraftMessage> drafts = new ConcurrentHashMap<>();

    /**
     * Example: 7 and 42 give "7/42". The slash keeps 1 and 23 apart from 12 and 3.
     */
    private static String key(int tbId, int conversationId) {
        return tbId + "/" + conversationId;
    }

    public void saveDraft(int tbId, DraftMessage draft) {
        // The conversation part of the key is read from the draft itself, so the draft must carry
        // the right conversation id.
        drafts.put(key(tbId, draft.getConversationId()), draft);
    }

    public DraftMessage getDraft(int tbId, int conversationId) {
        return drafts.get(key(tbId, conversationId));
    }

    public void clearDraft(int tbId, int conversationId) {
        drafts.remove(key(tbId, conversationId));
    }

    /** Forgets every draft (as a new process starts with none). */
    public void clearAll() {
        drafts.clear();
    }
}
