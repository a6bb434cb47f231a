/*
 * Thin wrapper over one TextView. The caller sets the count text and toggles show and hide. A tap
 * goes to the listener, which is read at click time, so it may be set or replaced after
 * construction.
 */
package com.allara.teamwork.ui.chat.view;

import android.view.View;
import android.widget.TextView;

import com.allara.teamwork.R;

/**
 * The "N new messages" tag shown over the list while new messages arrive below what is on
 * screen; a tap goes to the first of them.
 */
public class UnreadBanner {

    public interface Listener {
        void onBannerClick();
    }

    private TextView bannerView;
    private Listener listener;

    public UnreadBanner(View root) {
        bannerView = (TextView) root.findViewById(R.id.unread_banner);
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before a listener is set is ignored.
                if (listener != null) {
                    listener.onBannerClick();
                }
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setText(String text) {
        bannerView.setText(text);
    }

    public void show() {
        bannerView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        bannerView.setVisibility(View.GONE);
    }
}
