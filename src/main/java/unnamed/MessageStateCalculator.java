/*
 * Maps a message to the state number this account's side of it holds. The recall or delete check
 * runs first, so a recalled received message gives 4 whatever its read flag.
 */
package unnamed;

/**
 * The state the server holds for this account's side of a message, as the old state of a state
 * change: 4 for a recalled or deleted message (status 6), 3 for a received message already read
 * (flagged), 2 for one only delivered, 1 for a message this account sent.
 */
public class MessageStateCalculator {

    public static int getState(Message message) {
        if (message.getStatus() == 6) {
            return 4;
        }
        if (message instanceof FlaggedMessage) {
            return ((FlaggedMessage) message).isFlagged() ? 3 : 2;
        }
        return 1;
    }
}
