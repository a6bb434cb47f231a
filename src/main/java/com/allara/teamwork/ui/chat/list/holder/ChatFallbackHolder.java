/*
 * Row holder that runs the base binding of MessageViewHolder and then always replaces the bubble
 * text with one fixed string resource, whatever the message holds.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.view.View;
import android.widget.TextView;

import com.allara.teamwork.R;

import unnamed.ChatMessageAdapter;
import unnamed.MessageItem;

/**
 * Row of a message this version cannot show (an unknown meta type, an empty album): a bubble
 * saying so.
 */
public class ChatFallbackHolder extends MessageViewHolder {

    private TextView messageText;

    public ChatFallbackHolder(View itemView, ChatMessageAdapter adapter, ChatMessageAdapter.MessageActionListener listener) {
        super(itemView, adapter, listener);
        messageText = (TextView) itemView.findViewById(R.id.msg_text);
    }

    @Override
    public void bind(MessageItem messageItem, ChatMessageAdapter adapter) {
        // Calls the base binding before setting the text, the same order ChatTextHolder uses, so
        // the fixed text is the last thing written to the view.
        super.bind(messageItem, adapter);
        messageText.setText(R.string.chat_message_not_supported);
    }
}
