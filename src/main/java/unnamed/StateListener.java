/*
 * Callback a Connection invokes on each real state change, with setState's exception.
 */
package unnamed;

public interface StateListener {
    void onStateChanged(Connection connection, Connection.ConnectionState state, Exception exception);
}
