package com.allara.teamwork.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.AccountInfo;
import unnamed.ConversationId;
import unnamed.Message;
import unnamed.SessionPreferences;

/**
 * The messages the user collected from the message library: per signed-in account (one
 * preferences file each) and per conversation ("IN1002", "GP7"), the keys of the collected
 * messages ("id;type", Message.MessageId) in the order they were collected, each once.
 */
public class CollectionManager {

    private final Context context;

    public CollectionManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Adds the messages' keys to the conversation's collection; keys already there stay where
     * they are. Nothing is stored when no account is signed in.
     */
    public synchronized void addMessages(ConversationId conversation, ArrayList<Message> messages) {
        AccountInfo account = SessionPreferences.getCurrentSessionInfo(context);
        if (account == null || conversation == null || messages == null) {
            return;
        }
        SharedPreferences store = context.getSharedPreferences("collections_" + account.getTbId(), Context.MODE_PRIVATE);
        String key = conversation.keyString();
        JSONArray keys;
        try {
            keys = new JSONArray(store.getString(key, "[]"));
        } catch (JSONException e) {
            keys = new JSONArray();
        }
        for (Message message : messages) {
            String messageKey = message.getMessageId().toString();
            boolean present = false;
            for (int i = 0; i < keys.length() && !present; i++) {
                present = messageKey.equals(keys.optString(i));
            }
            if (!present) {
                keys.put(messageKey);
            }
        }
        store.edit().putString(key, keys.toString()).apply();
    }
}
