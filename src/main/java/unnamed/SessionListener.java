/*
 * Callbacks for changes to the recent-conversation list, one for each added, updated or removed
 * conversation.
 */
package unnamed;

/**
 * Told by DataBridge when a conversation appears in, moves in or leaves the recent-conversation
 * list, and when the whole list may have changed (a cloud import).
 */
public interface SessionListener {
    void onSessionAdded(VersionedState conversation);

    void onSessionUpdated(VersionedState conversation);

    void onSessionRemoved(VersionedState conversation);

    /**
     * Carries no conversation, so the receiver has to reload the whole list.
     */
    void onSessionsChanged();
}
