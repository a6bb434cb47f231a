/*
 * Handles the openAttachment action sent from a web page in the blast module. It opens the
 * requested document for the chat message given at construction and then answers the page's
 * callback. The work is posted to the handler, and activity results go straight to the parent
 * class.
 */
package com.allara.teamwork.ui.module.blast;

import android.content.Intent;
import android.os.Handler;

import com.allara.teamwork.ui.module.blast2.HabWebActionsHandler;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountInfo;
import unnamed.FileOpener;
import unnamed.Logger;
import unnamed.Message;
import unnamed.SessionPreferences;
import unnamed.WebAppBridge;

public class BlastV1WebActionsHandler extends HabWebActionsHandler {

    private static final String LOG_TAG = "BlastV1HABWebActionsHandler";

    public static final int REQUEST_OPEN_ATTACHMENT = 5001;

    private Message chatMessage;

    public BlastV1WebActionsHandler(Object host, Handler handler, WebAppBridge webAppBridge, Message peerAccountMessage) {
        super(host, handler, webAppBridge);

        this.chatMessage = peerAccountMessage;
    }

    @Override
    public void openAttachment(final JSONObject options) {
        // With no host or no options there is nothing to open, and no callback is sent.
        if (host == null) {
            return;
        }

        if (options == null) {
            return;
        }

        try {
            // toString(3) pretty-prints the options with three-space indents for the log.
            Logger.info(LOG_TAG, "HAB Call: openAttachment(JSONObject options)\n" + options.toString(3));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // optString returns an empty string when a key is missing, so a missing url is
                    // still passed to the opener.
                    String attachmentUrl = options.optString("url");
                    AccountInfo account = SessionPreferences.getCurrentSessionInfo(getContext(host).getApplicationContext());

                    if (account != null) {
                        // The page callback runs only when a session exists and the open call
                        // returns without throwing; any exception skips the callback.
                        FileOpener.openBlastDocument(host, account.getTbId(), chatMessage, attachmentUrl, getBaseActivity(host).getApp().getConversationDb(), REQUEST_OPEN_ATTACHMENT);

                        String callback = options.optString("callback");
                        WebAppBridge bridge = getWebAppBridge();
                        bridge.callWebContextFunction(callback, options, 0, new JSONObject(), null);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
    }
}
