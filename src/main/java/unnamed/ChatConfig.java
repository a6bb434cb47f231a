/*
 * Holds one shared constant; 5000L is five seconds.
 */
package unnamed;

/**
 * Timing of the chat screen: RETRY_DELAY_MS is how long a typing signal lasts, and so how often
 * the composer sends one while the user keeps typing.
 */
public class ChatConfig {
    public static final long RETRY_DELAY_MS = 5000L;
}
