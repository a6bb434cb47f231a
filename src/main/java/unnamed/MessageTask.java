/*
 * Turns an incoming CloudContainer into a stored message object for the shared task base class.
 * buildSentMessage is used when the account sent the message and buildReceivedMessage when it
 * received it. Both set sender, receiver, encryption and id fields, then parse the payload twice.
 * The first pass picks a type-specific content class. The second pass reads an optional
 * "timertask" JSON object. Subclasses implement run, fill the protected message field and report
 * back through the two listeners they were given.
 */
package unnamed;

import android.content.Context;

import com.allara.teamwork.base.service.TeamworkService;

import java.math.BigInteger;

import org.json.JSONObject;

public abstract class MessageTask implements Runnable {
    protected Context context;
    protected AccountInfo user;
    protected TeamworkService service;
    protected ConversationDatabaseAdapter store;
    /**
     * Null until a subclass's run builds it, so getMessage returns null before then.
     */
    protected Message message;
    protected TaskListener2 taskListener;
    protected MessageSendListener messageListener;

    public MessageTask(Context context, AccountInfo user,
                       TeamworkService service,
                       ConversationDatabaseAdapter store,
                       TaskListener2 taskListener,
                       MessageSendListener messageListener) {
        this.context = context;
        this.user = user;
        this.service = service;
        this.store = store;
        this.taskListener = taskListener;
        this.messageListener = messageListener;
    }

    public Message getMessage() {
        return message;
    }

    public AccountInfo getUser() {
        return user;
    }

    /**
     * Builds the message for a container whose sender is the current account. The only difference
     * from buildReceivedMessage is how senderType is chosen.
     */
    protected StarredMessage buildSentMessage(CloudContainer container) {
        StarredMessage message = new StarredMessage();
        message.setSenderId(container.getSenderId());
        message.setReceiverId(container.getReceiverId());
        // senderType is always taken from the receiver id here, whatever the encrypt flag says.
        message.setSenderType(container.getReceiverId());
        if (container.getEncryptFlag() == 1) {
            message.setEncrypted(true);
        } else {
            message.setEncrypted(false);
        }
        // A positive numeric id wins. When the id is null, zero or negative the id is parsed from
        // the message key instead, so a container with id 0 and a key gets a key-based id.
        if (container.getId() != null && container.getId().compareTo(BigInteger.ZERO) > 0) {
            message.setMessageId(Message.MessageId.ofId(container.getId()));
        } else {
            message.setMessageId(Message.MessageId.parse(container.getMessageKey()));
        }

        // The payload is first read as generic content only to learn its type, then read again
        // with the class for that type.
        MessageContent content = new MessageContent(container.getPayload());
        switch (content.getType()) {
            case 1:
                content = new TextContent(container.getPayload());
                break;
            case 2:
                content = new AudioContent(container.getPayload());
                break;
            case 3:
                content = new AlbumMeta(container.getPayload());
                break;
            case 4:
            // Types 4 and 5, and any unlisted type, keep the generic content.
            case 5:
                content = new MessageContent(container.getPayload());
                break;
            case 6:
                content = new LocationMetaData(container.getPayload());
                break;
            case 7:
                content = new BlastMetaData(container.getPayload());
                break;
            case 8:
                content = new FileContent(container.getPayload());
                break;
            default:
                break;
        }
        message.setMeta(content);

        JSONObject json = null;
        // Undecodable or non-JSON payloads are only logged, and the message is returned without a
        // recall payload.
        try {
            json = new JSONObject(new String(container.getPayload(),
                    "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (json != null) {
            // Only a nested "timertask" object is used, and it becomes the message payload
            // alongside the content meta.
            JSONObject tasks = json.optJSONObject("timertask");
            if (tasks != null) {
                message.setPayload(new RecallMetaData(tasks));
            }
        }

        return message;
    }

    /**
     * Builds the message for a container from another sender, using the same id, content and timer
     * rules as buildSentMessage.
     */
    protected FlaggedMessage buildReceivedMessage(CloudContainer container) {
        FlaggedMessage message = new FlaggedMessage();
        message.setSenderId(container.getSenderId());
        message.setReceiverId(container.getReceiverId());
        // With the encrypt flag at 1 the receiver id becomes senderType; otherwise the sender id
        // does.
        if (container.getEncryptFlag() == 1) {
            message.setSenderType(container.getReceiverId());
            message.setEncrypted(true);
        } else {
            message.setSenderType(container.getSenderId());
            message.setEncrypted(false);
        }
        if (container.getId() != null && container.getId().compareTo(BigInteger.ZERO) > 0) {
            message.setMessageId(Message.MessageId.ofId(container.getId()));
        } else {
            message.setMessageId(Message.MessageId.parse(container.getMessageKey()));
        }

        MessageContent content = new MessageContent(container.getPayload());
        switch (content.getType()) {
            case 1:
                content = new TextContent(container.getPayload());
                break;
            case 2:
                content = new AudioContent(container.getPayload());
                break;
            case 3:
                content = new AlbumMeta(container.getPayload());
                break;
            case 4:
            case 5:
                content = new MessageContent(container.getPayload());
                break;
            case 6:
                content = new LocationMetaData(container.getPayload());
                break;
            case 7:
                content = new BlastMetaData(container.getPayload());
                break;
            case 8:
                content = new FileContent(container.getPayload());
                break;
            default:
                break;
        }
        message.setMeta(content);

        JSONObject json = null;
        try {
            json = new JSONObject(new String(container.getPayload(),
                    "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (json != null) {
            JSONObject tasks = json.optJSONObject("timertask");
            if (tasks != null) {
                message.setPayload(new RecallMetaData(tasks));
            }
        }

        return message;
    }
}
