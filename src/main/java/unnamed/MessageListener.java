/*
 * Callback that a Connection invokes with each message it dispatches.
 */
package unnamed;

public interface MessageListener {
    void onMessage(CloudAck messagePayload);
}
