/*
 * Wraps one TextView. updateState stores the latest connection state and picks the text and
 * visibility. The click handler reads that stored state, so a tap asks the listener to reconnect
 * only while disconnected. Before the first updateState the state is null and taps do nothing.
 */
package com.allara.teamwork.ui.chat.view;

import android.view.View;
import android.widget.TextView;

import com.allara.teamwork.R;

import unnamed.Connection;

/**
 * The line under the toolbar that says the app is not connected (tap to reconnect) or is
 * connecting; it hides once connected.
 */
public class ConnectionBanner {

    public interface Listener {
        void onReconnect();
    }

    private TextView bannerView;
    private Listener listener;
    private Connection.ConnectionState state;

    public ConnectionBanner(View root) {
        bannerView = (TextView) root.findViewById(R.id.connection_banner);
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && state == Connection.ConnectionState.DISCONNECTED) {
                    listener.onReconnect();
                }
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void updateState(Connection.ConnectionState state, Exception error) {
        this.state = state;
        // Any state other than CONNECTED and CONNECTING falls to the disconnected text and shows
        // the banner.
        switch (state) {
            case CONNECTED:
                // Only visibility changes here; the previous text stays but is hidden.
                setVisible(false);
                break;
            case CONNECTING:
                bannerView.setText(R.string.chat_connecting);
                setVisible(true);
                break;
            default:
                bannerView.setText(R.string.chat_disconnected);
                setVisible(true);
                break;
        }
    }

    public void setVisible(boolean visible) {
        bannerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
