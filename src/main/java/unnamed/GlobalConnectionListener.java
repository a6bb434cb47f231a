/*
 * Watches connection state changes, acts on those of the TCP connection that belongs to the
 * current session, and then forwards every change to its registered StateListener objects. On
 * CONNECTED it sets the retry count and loads pending and unsent messages on a background thread.
 * On DISCONNECTED with an ApiException2, the error code decides the action: stopping the service
 * when no network is available, clearing the session with an optional system notification, or
 * marking the stored access token invalid. Forwarding happens after this handling, whatever the
 * connection type or state.
 */
package unnamed;

import com.allara.teamwork.R;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.notification.NotificationHelper;

import java.util.concurrent.CopyOnWriteArrayList;

public class GlobalConnectionListener implements StateListener {

    private static final String TAG = "GlobalConnectionListener";

    private TeamworkApplication application;

    private CopyOnWriteArrayList<StateListener> listeners;

    public GlobalConnectionListener(final TeamworkApplication application) {
        this.application = application;
        this.listeners = new CopyOnWriteArrayList<>();
    }

    public void addListener(StateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onStateChanged(Connection connection, Connection.ConnectionState state, Exception exception) {
        Logger.info(TAG, "[Global] Connection State Change: " + state);
        // Only a TcpConnection carries a session to compare; any other connection goes straight to
        // forwarding.
        if (connection != null && connection instanceof TcpConnection) {
            final TcpConnection tcpConnection = (TcpConnection) connection;

            // The connection is handled only when a session is stored and the connection's session
            // has the same tbId and the same token as the stored access token; a connection from
            // another session changes nothing here but is still forwarded.
            final AccountInfo account = SessionPreferences.getCurrentSessionInfo(application.getApplicationContext());
            // only react to the connection that belongs to the current session
            if (account != null &&
                    tcpConnection.getSession().getTbId() == account.getAccessToken().getTbId() &&
                    tcpConnection.getSession().getToken().equals(account.getAccessToken().getToken())) {

                if (state == Connection.ConnectionState.CONNECTED) {
                    // The retry count is 2 when isNeedCloudAllContainers is true for this account
                    // and 1 otherwise.
                    tcpConnection.getOptions()
                            .setRetryCount(SessionPreferences.isNeedCloudAllContainers(
                                    application.getApplicationContext(), account.getTbId()) ? 2 : 1);

                    // Loading runs on a new thread so the state callback is not blocked; pending
                    // messages are loaded before unsent ones.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            application.loadPendingMessages();
                            application.loadUnsentMessages();
                        }
                    }).start();
                } else if (state == Connection.ConnectionState.DISCONNECTED && exception instanceof ApiException2) {
                    ApiException2 apiException = (ApiException2) exception;
                    // Codes 2 to 7 end the session, code 1 keeps it but marks the token invalid,
                    // and any other code only checks connectivity.
                    switch (apiException.getErrorCode()) {
                        default: {
                            // With no active network, or one that is neither connected nor
                            // connecting, the service is stopped; while a network is up nothing is
                            // done here.
                            NetworkInfo activeNetworkInfo = ((ConnectivityManager) application.getSystemService("connectivity"))
                                    .getActiveNetworkInfo();
                            boolean networkAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
                            if (!networkAvailable) {
                                application.getService().stop();
                            }
                            break;
                        }

                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            // The connection is paused and the session cleared before any
                            // notification; code 5 also sets the wipe-device flag, whether or not
                            // notifications are enabled.
                            application.pauseConnection();
                            application.clearCurrentSession();
                            if (apiException.getErrorCode() == 5) {
                                SessionPreferences.setNeedWipeDevice(application.getApplicationContext(), true);
                            }

                            if (application.getNotificationsEnabled()) {
                                // Codes 2, 3, 4, 6 and 7 each pick a string resource; code 5
                                // leaves message null, so no notification is shown, and sets the
                                // wipe flag again.
                                String message = null;
                                switch (apiException.getErrorCode()) {
                                    case 2:
                                        message = application.getString(R.string.error_session_expired);
                                        break;

                                    case 3:
                                        message = application.getString(R.string.notice_account_locked);
                                        break;

                                    case 4:
                                        message = application.getString(R.string.notice_account_blocked);
                                        break;

                                    case 6:
                                        message = application.getString(R.string.notice_device_unlinked);
                                        break;

                                    case 7:
                                        message = application.getString(R.string.notice_account_verify_failed);
                                        break;

                                    case 5:
                                        SessionPreferences.setNeedWipeDevice(application.getApplicationContext(), true);
                                }

                                if (message != null) {
                                    NotificationHelper.showSystemNotification(
                                            application,
                                            -1,
                                            NotificationHelper.buildMainActivityIntent(application.getApplicationContext()),
                                            null,
                                            message);
                                }
                            }
                            break;

                        case 1:
                            // Code 1 keeps the stored session but saves it back with its access
                            // token marked invalid, and passes the account's tbId to the
                            // notification helper where the other codes pass -1.
                            application.pauseConnection();
                            account.getAccessToken().setValid(false);
                            SessionPreferences.setCurrentSessionInfo(application.getApplicationContext(), account);

                            if (application.getNotificationsEnabled()) {
                                NotificationHelper.showSystemNotification(
                                        application,
                                        account.getTbId(),
                                        NotificationHelper.buildMainActivityIntent(application.getApplicationContext()),
                                        null,
                                        application.getString(R.string.notice_session_invalid));
                            }
                            break;
                    }
                }
            }
        }

        // Listeners are told of every state change, including ones for other connections or
        // sessions, only after the handling above has finished.
        notifyListeners(connection, state, exception);
    }

    private void notifyListeners(Connection connection, Connection.ConnectionState state, Exception exception) {
        for (StateListener listener : listeners) {
            listener.onStateChanged(connection, state, exception);
        }
    }

}
