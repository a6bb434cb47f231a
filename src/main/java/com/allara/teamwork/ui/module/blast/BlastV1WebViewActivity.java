/*
 * Web screen for a blast v1 message. It looks up the chat message named by the intent extras so
 * its fragment can open that message's attachments, and it uses BlastV1WebFragment as the content
 * fragment.
 */
package com.allara.teamwork.ui.module.blast;

import android.content.Intent;
import android.os.Bundle;

import com.allara.teamwork.ui.module.blast2.BrowserFragment;
import com.allara.teamwork.ui.module.blast2.HABWebViewActivity;

import java.math.BigInteger;

import unnamed.Message;

public class BlastV1WebViewActivity extends HABWebViewActivity {

    public static final String KEY_CHATSESSION_TBID = "EXTRA_CHATSESSION_TBID";
    public static final String KEY_CHATSESSION_IS_GROUP = "EXTRA_CHATSESSION_IS_GROUP";
    public static final String KEY_MESSAGE_ID = "EXTRA_MESSAGE_ID";

    private Message chatMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Missing extras default to conversation -1 and a non-group conversation. The message id
        // must be present as a decimal string, or the BigInteger constructor throws.
        int conversationId = intent.getIntExtra(KEY_CHATSESSION_TBID, -1);
        boolean isGroupConversation = intent.getBooleanExtra(KEY_CHATSESSION_IS_GROUP, false);
        BigInteger messageId = new BigInteger(intent.getStringExtra(KEY_MESSAGE_ID));

        // The lookup runs after super.onCreate, which on first launch has already created the
        // fragment through getProgressDialog.
        chatMessage = getApp().getConversationDb().findMessage(conversationId, isGroupConversation, messageId);
    }

    @Override
    protected BrowserFragment getProgressDialog() {
        // Passes only the header params; the url params read by the parent are not passed here.
        return BlastV1WebFragment.newInstance(webTitle, webUrl, headerParams);
    }

    public Message getChatMessage() {
        return chatMessage;
    }
}
