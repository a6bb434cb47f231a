/*
 * Abstract base for a connection to the server that owns its state and two listener lists, while
 * subclasses supply connect, send and the rest. Subclasses report changes through setState and
 * incoming messages through dispatchMessage, both package-private, which fan out to the registered
 * listeners in registration order. The lists are copy-on-write, so a listener may register or
 * unregister from inside a callback without breaking the loop; the change takes effect from the
 * next dispatch.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Connection{

    public enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }
    /**
     * Starts DISCONNECTED and changes only through setState.
     */
    private ConnectionState state = ConnectionState.DISCONNECTED;
    private CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<MessageListener> messageListeners = new CopyOnWriteArrayList<>();
    boolean autoReconnect;


    public ConnectionState getState() {
        return state;
    }


    public abstract void connect();
    public abstract void disconnect();
    public abstract void close();

    public abstract boolean isReady();
    public abstract void send(CloudAck message);

    public abstract void handleError(Exception exception);


    public boolean isConnected() {
        return this.state == ConnectionState.CONNECTED;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    /**
     * The application turns auto-reconnect on while it is in the background, so the app is in
     * the foreground when it is off.
     */
    public boolean isForeground() {
        return !autoReconnect;
    }


    public void addStateListener(StateListener listener) {
        if (listener != null && !this.stateListeners.contains(listener)) {
            this.stateListeners.add(listener);
        }
    }

    public void removeStateListener(StateListener listener) {
        this.stateListeners.remove(listener);
    }


    /**
     * Synchronized so concurrent transitions notify in sequence. Listeners run while the lock is
     * held and only when the state actually differs, so repeating the current state is silent and
     * its exception is dropped.
     */
    synchronized void setState(ConnectionState state, Exception e) {
        if (this.state != state) {
            this.state = state;
            Logger.debug("TBConnection", "State changed: " + this.state.name());
            for (StateListener listener : this.stateListeners) {
                listener.onStateChanged(this, this.state, e);
            }
        }
    }

    public void addMessageListener(MessageListener listener) {
        if (listener != null && !messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
    }

    public void removeMessageListener(MessageListener listener) {
        messageListeners.remove(listener);
    }

    /**
     * Not synchronized; listeners run on whichever thread the subclass calls from.
     */
    void dispatchMessage(CloudAck message) {
        for (MessageListener listener : this.messageListeners) {
            listener.onMessage(message);
        }
    }

}
