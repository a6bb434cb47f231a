/*
 * Called by TypingState on each add and timed removal, possibly from its timer thread.
 */
package unnamed;

/**
 * Told when who is typing or recording in a conversation changed.
 */
public interface UnreadListener {
    void onUnreadUpdate();
}
