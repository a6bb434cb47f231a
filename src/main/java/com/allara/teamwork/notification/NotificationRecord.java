/*
 * Holds one incoming message as queued for notification, with Gson field names for storing it and
 * reading it back. The first constructor restores every field, including a saved notification id.
 * The second derives the id: per conversation through NotificationHelper.makeNotificationId on API
 * 24 and up, and the shared DEFAULT_NOTIFICATION_ID below. That choice decides whether
 * conversations get separate notifications or replace one another.
 */
package com.allara.teamwork.notification;

import java.math.BigInteger;

import org.json.JSONObject;

import unnamed.DeviceInfo;
import com.google.gson.annotations.SerializedName;

public class NotificationRecord {

    @SerializedName("notificationId")
    private int notificationId;

    @SerializedName("tbId")
    private int tbId;

    @SerializedName("senderId")
    private int senderId;

    @SerializedName("chatSessionId")
    private int chatSessionId;

    @SerializedName("chatSessionIsGroup")
    private boolean chatSessionIsGroup;

    @SerializedName("senderName")
    private String senderName;

    @SerializedName("groupName")
    private String groupName;

    @SerializedName("notificationTime")
    private long notificationTime;

    /**
     * Free-form metadata; getMessageContent reads the message text from its messageContent key.
     */
    @SerializedName("notificationMeta")
    private JSONObject notificationMeta;

    @SerializedName("messageId")
    private BigInteger messageId;

    /**
     * State code stored as given; nothing in this class interprets it.
     */
    @SerializedName("state")
    private int state;

    public NotificationRecord(int notificationId, int tbId, int senderId, int chatSessionId, boolean chatSessionIsGroup, String senderName, String groupName, long notificationTime, JSONObject notificationMeta, BigInteger messageId, int state) {
        this.notificationId = notificationId;
        this.tbId = tbId;
        this.senderId = senderId;
        this.chatSessionId = chatSessionId;
        this.chatSessionIsGroup = chatSessionIsGroup;
        this.senderName = senderName;
        this.groupName = groupName;
        this.notificationTime = notificationTime;
        this.notificationMeta = notificationMeta;
        this.messageId = messageId;
        this.state = state;
    }

    /**
     * Example: on API 24, tbId 7, session 12 and group true get the hash id of "7_12_true". On API
     * 23 the same record gets 3001.
     */
    public NotificationRecord(int tbId, int senderId, int chatSessionId, boolean chatSessionIsGroup, String senderName, String groupName, long notificationTime, JSONObject notificationMeta, BigInteger messageId, int state) {
        if(DeviceInfo.getSdkVersion() >= 24) {
            this.notificationId = NotificationHelper.makeNotificationId(tbId, chatSessionId, chatSessionIsGroup);
        }
        else {
            this.notificationId = NotificationHelper.DEFAULT_NOTIFICATION_ID;
        }
        this.tbId = tbId;
        this.senderId = senderId;
        this.chatSessionId = chatSessionId;
        this.chatSessionIsGroup = chatSessionIsGroup;
        this.senderName = senderName;
        this.groupName = groupName;
        this.notificationTime = notificationTime;
        this.notificationMeta = notificationMeta;
        this.messageId = messageId;
        this.state = state;
    }

    public int getNotificationId() {
        return notificationId;
    }

    /**
     * Only field that can change after construction.
     */
    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public int getTbId() {
        return tbId;
    }

    public int getSenderId() {
        return senderId;
    }

    public int getChatSessionId() {
        return chatSessionId;
    }

    public boolean isChatSessionIsGroup() {
        return chatSessionIsGroup;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getGroupName() {
        return groupName;
    }

    public long getNotificationTime() {
        return notificationTime;
    }

    public JSONObject getNotificationMeta() {
        return notificationMeta;
    }

    /**
     * Gives null when there is no metadata; otherwise it returns whatever optString yields for
     * messageContent.
     */
    public String getMessageContent() {
        return notificationMeta != null ? notificationMeta.optString("messageContent") : null;
    }

    public BigInteger getMessageId() {
        return messageId;
    }

    public int getState() {
        return state;
    }
}
