/*
 * Holds one chat's unsent input. The constructor takes every part at once and only getters follow,
 * so a changed draft must be saved again as a new object through ChatController, which keys it by
 * the conversation id kept here.
 */
package com.allara.teamwork.ui.chat;

import unnamed.Message;
import unnamed.TextContent;

/**
 * What was left in a chat's input when the screen was left: the text with its mentions, the
 * file of a voice recording still open, and the message being replied to.
 */
public class DraftMessage {
    /**
     * ChatController.saveDraft reads this to build half of its map key, so it must match the
     * conversation the draft belongs to.
     */
    private int conversationId;
    private String text;
    private String voicePath;
    private TextContent.Mentions mentions;
    private Message replyMessage;

    public DraftMessage(int conversationId, String text, String voicePath, TextContent.Mentions mentions, Message replyMessage) {
        this.conversationId = conversationId;
        this.text = text;
        this.voicePath = voicePath;
        this.mentions = mentions;
        this.replyMessage = replyMessage;
    }

    public int getConversationId() {
        return conversationId;
    }

    public String getText() {
        return text;
    }

    public String getVoicePath() {
        return voicePath;
    }

    public TextContent.Mentions getMentions() {
        return mentions;
    }

    public Message getReplyMessage() {
        return replyMessage;
    }
}
