/*
 * Arms a one-shot timeout for a handshake: start schedules a check after NetworkConfig.TIMEOUT_MS,
 * and stop cancels it.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches one handshake: if stop() does not come within NetworkConfig.TIMEOUT_MS of start(), the
 * listener hears onHandshakeTimeout (TcpConnection then closes the socket).
 */
public class HandshakeController {

    private final SslEngine engine;
    private MessageListener2 listener;
    private Timer timer;

    public HandshakeController(SslEngine engine) {
        this.engine = engine;
    }

    public void setListener(MessageListener2 listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        // Cancelling first leaves at most one pending timer; the daemon thread does not keep the
        // process alive.
        stop();
        timer = new Timer("HandshakeTimeout", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Checked when the timer fires, so a handshake the engine reports FINISHED raises
                // no timeout even if stop was never called.
                if (listener != null
                        && engine.getResult().getHandshakeStatus() != SslEngineResult.HandshakeStatus.FINISHED) {
                    listener.onHandshakeTimeout();
                }
            }
        }, NetworkConfig.TIMEOUT_MS);
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
