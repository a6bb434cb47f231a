/*
 * A single callback that carries the new number of pending workflows.
 */
package unnamed;

/**
 * Told by the main screen when the number of workflows waiting for the user's action changes.
 */
public interface CountListener {
    void onCountChanged(int count);
}
