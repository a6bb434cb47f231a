/*
 * Holds the "load more" row of the chat list. A tap on its button is forwarded to the listener's
 * onMessageClick as LOAD_MORE_CLICK_EVENT, and setLoading shows or hides the spinner from the
 * divider item's loading flag.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.allara.teamwork.R;

import unnamed.ChatMessageAdapter;
import unnamed.DividerItem;

public class LoadMoreHolder extends RecyclerView.ViewHolder {

    public static final String LOAD_MORE_CLICK_EVENT = "EVENT_LOAD_MORE_BUTTON_CLICK";

    private ChatMessageAdapter.MessageActionListener listener;
    private RelativeLayout loadMoreButton;
    private ProgressBar loadingIndicator;

    public LoadMoreHolder(View itemView, ChatMessageAdapter.MessageActionListener listener) {
        super(itemView);
        this.listener = listener;

        loadMoreButton = (RelativeLayout) itemView.findViewById(R.id.load_button);
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks made while the row has no adapter position are ignored.
                if (LoadMoreHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    LoadMoreHolder.this.listener.onMessageClick(v, getAdapterPosition(), LOAD_MORE_CLICK_EVENT, null);
                }
            }
        });

        loadingIndicator = (ProgressBar) itemView.findViewById(R.id.loading_indicator);
    }

    public void setLoading(DividerItem item) {
        if (item.isLoading()) {
            loadingIndicator.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the spinner's space, so the row height does not change when loading
            // stops.
            loadingIndicator.setVisibility(View.INVISIBLE);
        }
    }
}
