/*
 * Has a single method, so a lambda or a method reference can serve as the callback.
 */
package unnamed;

/**
 * Implemented by the message library screen: its tabs hand it each item that the user taps or
 * long-presses while selecting, and it toggles the item in the selection.
 */
public interface ItemCallback {
    void accept(Attachment item);
}
