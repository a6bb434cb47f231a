/*
 * Tracks one voice message in progress for a conversation through the application's message
 * sender. open starts it with sendVoice from the given JSON and wraps the returned StarredMessage
 * in a MessageCounter. remove passes the message to cancelVoice, and archive passes it to
 * stopVoice. open, remove, archive and getPath synchronize on the instance, so each check of the
 * counter and the change that follows happen together.
 */
package com.allara.teamwork.ui.chat;

import com.allara.teamwork.app.TeamworkApplication;

import org.json.JSONObject;

import unnamed.ConversationId;
import unnamed.FilePaths;
import unnamed.StarredMessage;


/**
 * Holds at most one pending StarredMessage for a chat. The counter is created on open and
 * dropped on remove or archive.
 */
public class MessagePlaybackSession
{
    private TeamworkApplication app;
    private ConversationId session;
    private MessageCounter messageCounter;

    public MessagePlaybackSession(TeamworkApplication app, ConversationId session)
    {
        this.app = app;
        this.session = session;
    }

    public MessagePlaybackSession.MessageCounter getMessageCounter()
    {
        return this.messageCounter;
    }

    public synchronized void open(JSONObject json)
    {
        // While a message is held, another open is ignored and its JSON is not used.
        if (this.messageCounter == null)
        {
            StarredMessage message = this.app.getMessageSender().sendVoice(this.session, json);
            this.messageCounter = new MessagePlaybackSession.MessageCounter(message);
        }
    }

    public synchronized void remove()
    {
        if (this.messageCounter != null)
        {
            this.app.getMessageSender().cancelVoice(this.session, this.messageCounter.getMessage());
            // Cleared after the sender call so a later open starts a new message.
            this.messageCounter = null;
        }
    }

    public synchronized void archive()
    {
        if (this.messageCounter != null)
        {
            this.app.getMessageSender().stopVoice(this.session, this.messageCounter.getMessage());
            this.messageCounter = null;
        }
    }

    /**
     * The file of the recording still open, or null.
     */
    public synchronized String getPath()
    {
        if (this.messageCounter != null && this.messageCounter.getMessage() != null)
        {
            // The path is built from the message's sender id and the message itself.
            return FilePaths.getPendingVoicePath(this.app, this.messageCounter.getMessage().getSenderId(), this.messageCounter.getMessage());
        }
        return null;
    }

    /**
     * Drops a recording still open when the screen goes.
     */
    public void release()
    {
        // Goes through remove, so the held message is cancelled rather than stopped.
        remove();
    }

    public class MessageCounter
    {
        private StarredMessage message;
        /**
         * Starts at 0 and changes only through setCount.
         */
        private int count;

        public MessageCounter(StarredMessage message)
        {
            this.message = message;
            this.count = 0;
        }

        public StarredMessage getMessage()
        {
            return this.message;
        }

        public void setMessage(StarredMessage message)
        {
            this.message = message;
        }

        public int getCount()
        {
            return this.count;
        }

        public void setCount(int count)
        {
            this.count = count;
        }
    }
}
