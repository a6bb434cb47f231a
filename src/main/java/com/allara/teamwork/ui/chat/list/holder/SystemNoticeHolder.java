/*
 * RecyclerView holder, separate from the message holders, that finds the notice TextView once at
 * creation and sets a fixed string resource on each bind.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.allara.teamwork.R;

import unnamed.SystemNoticeItem;

/**
 * A notice line across the chat (not a message).
 */
public class SystemNoticeHolder extends RecyclerView.ViewHolder {

    private Context context;
    private TextView noticeText;

    public SystemNoticeHolder(Context context, View itemView) {
        super(itemView);
        // The context is kept only to resolve the string in bind.
        this.context = context;
        noticeText = (TextView) itemView.findViewById(R.id.notice_text);
    }

    public void bind(SystemNoticeItem item) {
        noticeText.setText(context.getString(R.string.chat_system_notice));
    }
}
