/*
 * Imports one received cloud container into the local message store. run decodes the payload as
 * UTF-8 JSON, parses its "user" and "group" sections into per-conversation maps of messages keyed
 * by id in pendingMessages, then re-fetches the newest getBatchSize() messages of each
 * conversation from the server so that those server copies replace the container copies. It writes
 * every conversation to the store, drains pendingMessages, reports the imported ids to the
 * listener and lastly calls callback.onTaskStarted, which in CloudMessageManager queues the
 * container ack. parseMessage and the two fetch methods are static and hold no handler state.
 */
package unnamed;

import android.os.Process;
import android.text.TextUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudContainerHandler extends CallbackTask {
    private AccountInfo account;
    private CloudContainer container;
    private ConversationDatabaseAdapter messageStore;
    private CloudMessageListener listener;

    /**
     * Filled by the parse steps, patched by the fetch step and emptied by the save step, all
     * inside run; keying by message id lets a later put with the same id replace the earlier copy.
     */
    private HashMap<ConversationId, HashMap<BigInteger, Message>> pendingMessages;

    public CloudContainerHandler(CloudMessageManager controller, AccountInfo account, CloudContainer container, ConversationDatabaseAdapter messageStore, CloudMessageListener listener, TaskListener callback) {
        super(controller, callback);
        this.account = account;
        this.container = container;
        this.messageStore = messageStore;
        this.listener = listener;
        this.pendingMessages = new HashMap<>();
    }

    public AccountInfo getAccount() {
        return account;
    }

    public CloudContainer getContainer() {
        return container;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        JSONObject containerJO = null;
        try {
            containerJO = new JSONObject(new String(container.getPayload(), "utf-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The task ends here on a parse failure: the listener is not told and onTaskStarted is not
        // called, so no container ack is queued for this container.
        if (containerJO == null) {
            Logger.e("CloudMessageHandler", "Cloud container received with error: Cannot parse containerJO");
            return;
        }

        // parse user container messages
        {
            JSONObject userContainerJO = containerJO.optJSONObject("user");
            if (userContainerJO != null) {
                // Keys must be decimal ids, since Integer.valueOf throws NumberFormatException out
                // of run otherwise. parseMessages looks the array up again under Integer.toString
                // of the parsed id, so a key such as "07" parses to 7 but is then looked up as
                // "7".
                Iterator<String> iterator = userContainerJO.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    int userId = Integer.valueOf(key);
                    ConversationId conversation = new ConversationId(userId, false);

                    HashMap<BigInteger, Message> userMessages = parseMessages(account, conversation, userContainerJO);
                    if (userMessages != null && userMessages.size() > 0) {
                        pendingMessages.put(conversation, userMessages);
                        Logger.debug("CloudMessageHandler", "Receive Cloud Container(User): " + conversation.getId() + "/" + conversation.isGroup() + "/" + userMessages.size());
                    }
                }
            }
        }

        // parse group container messages
        {
            JSONObject groupContainerJO = containerJO.optJSONObject("group");
            if (groupContainerJO != null) {
                Iterator<String> iterator = groupContainerJO.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    int userId = Integer.valueOf(key);
                    ConversationId conversation = new ConversationId(userId, true);

                    HashMap<BigInteger, Message> groupMessages = parseMessages(account, conversation, groupContainerJO);
                    if (groupMessages != null && groupMessages.size() > 0) {
                        pendingMessages.put(conversation, groupMessages);
                        Logger.debug("CloudMessageHandler", "Receive Cloud Container(Group): " + conversation.getId() + "/" + conversation.isGroup() + "/" + groupMessages.size());
                    }
                }
            }
        }

        ArrayList<Message> updatedMessages = new ArrayList<>();
        for (Map.Entry<ConversationId, HashMap<BigInteger, Message>> entry: pendingMessages.entrySet()) {
            HashMap<BigInteger, Message> messageHashMap = entry.getValue();

            // Ascending timestamp order puts the newest messages last, which the index window
            // below relies on.
            ArrayList<Message> messages = new ArrayList<>(messageHashMap.values());
            {
                Collections.sort(messages, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByTimestamp((Message) o1, (Message) o2);
                    }

                    public int compareByTimestamp(Message m1, Message m2) {
                        return m1.getTimestamp().compareTo(m2.getTimestamp());
                    }
                });
            }

            // keep only the newest batchSize messages of each conversation
            int batchSize = CloudMessageManager.getBatchSize();
            // Example with batchSize 40: 55 messages give a start index of 15 and take indices 15
            // to 54, the 40 newest; 10 messages start at 0 and are all taken; batchSize 0 starts
            // at c and takes none. Messages outside the window still stay in pendingMessages as
            // parsed from the container.
            int c = messages.size();
            for (int i = c>=batchSize ? c-batchSize : 0; i < c; i++) {
                updatedMessages.add(messages.get(i));
            }
        }
        {
            // One request covers all conversations. The answers are parsed with fromServer true,
            // so they get status 1 (4 for meta type 2) instead of the container's 4, and messages
            // whose own state is 5 are left out.
            ArrayList<Message> fetchedMessages = fetchMessages(account, updatedMessages);
            Logger.debug("CloudMessageHandler", "Retrieved Cloud Messages: " + fetchedMessages.size());
            if (fetchedMessages != null && fetchedMessages.size() > 0) {
                for (Message message : fetchedMessages) {
                    // The key comes from getSenderType() and isEncrypted() of the fetched message;
                    // when no pending map matches it, the server copy is only logged and the
                    // container copy is what gets saved.
                    ConversationId conversation = new ConversationId(message.getSenderType(), message.isEncrypted());
                    HashMap<BigInteger, Message> cloudMessages = pendingMessages.get(conversation);
                    if (cloudMessages != null) {
                        cloudMessages.put(message.getId(), message);
                    } else {
                        Logger.debug("CloudMessageHandler", "cloudMessagesMap not found: " + conversation.getId() + "/" + conversation.isGroup());
                    }
                }
            }
        }

        // save the messages to message store
        long ts = System.currentTimeMillis();
        HashMap<ConversationId, ArrayList<BigInteger>> importedMessages = new HashMap<>();
        {
            SQLiteDatabase database = this.messageStore.openWritableDatabase();
            Iterator<Map.Entry<ConversationId, HashMap<BigInteger, Message>>> iterator = pendingMessages.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<ConversationId, HashMap<BigInteger, Message>> entry = iterator.next();
                ConversationId conversation = entry.getKey();
                HashMap<BigInteger, Message> messages = entry.getValue();
                messageStore.insertMessagesInTransaction(database, conversation, new ArrayList<>(messages.values()));
                // Only ids go to the listener, in a list of their own; iterator.remove() then
                // drops the entry, so pendingMessages is empty once the loop ends.
                importedMessages.put(conversation, new ArrayList<>(messages.keySet()));
                iterator.remove();
            }
        }
        Logger.debug("CloudMessageHandler", "ChatMessages Import Spend Time: " + (System.currentTimeMillis()-ts));

        // CloudMessageManager re-posts this to its single-thread executor, so listeners hear of
        // the import only after this run returns.
        listener.onMessagesImported(importedMessages);

        // Comes after the store writes, and CloudMessageManager answers it by queuing
        // sendContainerAck, so the container is acknowledged only after its messages were saved.
        callback.onTaskStarted(this);
    }

    /**
     * Parses the array stored under the conversation's id in the given section as container copies
     * (fromServer false). Non-object entries and messages parseMessage drops are skipped, and a
     * repeated id keeps its last copy. Returns null with an error logged when nothing is left,
     * e.g. for a missing key, an empty array or messages that all carry own state 5.
     */
    private HashMap<BigInteger, Message> parseMessages(AccountInfo account, ConversationId conversation, JSONObject containerJO) {
        HashMap<BigInteger, Message> cloudMessages = new HashMap<>();
        {
            JSONArray messageJA = containerJO.optJSONArray(Integer.toString(conversation.getId()));
            if (messageJA != null) {
                int len = messageJA.length();
                for (int i=0; i<len; i++) {
                    JSONObject messageJO = messageJA.optJSONObject(i);
                    if (messageJO != null) {
                        Message message = parseMessage(account, messageJO, false);
                        if (message != null) {
                            cloudMessages.put(message.getId(), message);
                        }
                    }
                }
            }
        }
        if (cloudMessages.size() == 0) {
            Logger.e("CloudMessageHandler", "Cloud container received with error: No messages retrieved");
            return null;
        }
        return cloudMessages;
    }

    /**
     * Builds a StarredMessage when the account sent the message and a FlaggedMessage otherwise;
     * returns null for a null object or when the account's own state is 5. fromServer sets the
     * starting status and is passed on to the meta subclass constructors.
     */
    public static Message parseMessage(AccountInfo account, JSONObject messageJO, boolean fromServer) {
        if (messageJO == null) {
            return null;
        }

        // A missing or empty id becomes zero and a non-numeric one throws NumberFormatException;
        // the opt fields below read 0 when absent.
        String idStr = messageJO.optString("id");
        BigInteger messageId = BigInteger.ZERO;
        if (!TextUtils.isEmpty(idStr)) {
            messageId = new BigInteger(idStr);
        }
        int senderId = messageJO.optInt("senderId");
        int receiverId = messageJO.optInt("receiverId");
        int receiverType = messageJO.optInt("receiverType");
        long timestamp = messageJO.optLong("timestamp");
        JSONObject stateJO = messageJO.optJSONObject("state");

        // meta data
        MessageContent meta = null;
        RecallMetaData timeTask = null;
        {
            JSONObject meatJO = messageJO.optJSONObject("meta");
            if (meatJO != null) {
                String content = meatJO.toString();

                meta = new MessageContent(content);
                // The meta type picks the subclass, which parses the same JSON text again.
                // Values without a case keep the base MessageContent.
                switch (meta.getType()) {
                    case 1:
                        meta = new TextContent(content, fromServer);
                        break;
                    case 2:
                        meta = new AudioContent(content, fromServer);
                        break;
                    case 3:
                        meta = new AlbumMeta(content, fromServer);
                        break;
                    case 6:
                        meta = new LocationMetaData(content, fromServer);
                        break;
                    case 7:
                        meta = new BlastMetaData(content, fromServer);
                        break;
                    default:
                        break;
                }

                // parse time task
                {
                    JSONObject taskJO = meatJO.optJSONObject("timertask");
                    if (taskJO != null) {
                        timeTask = new RecallMetaData(taskJO);
                    }
                }
            } else {
                // Without a meta object the message still gets MessageContent(5, null, null), so
                // meta is non-null when getType() is called below.
                meta = new MessageContent(5, null, null);
            }
        }

        int status = 1;
        // Status 1 applies only to server copies whose meta type is not 2. Every container copy gets 4.
        if (!fromServer || meta.getType() == 2) {
            status = 4;
        }

        boolean isGroup = receiverType==1;
        // A group conversation is the group itself; otherwise it is the other participant. With
        // account id 10, sender 10 to receiver 22 gives 22, and sender 22 to receiver 10 also
        // gives 22.
        int conversationId = isGroup ? receiverId : senderId==account.getTbId() ? receiverId : senderId;

        // stateJO maps user ids, as strings, to per-user states. The account's own entry decides
        // here: 5 drops the message, 4 sets status 6, and a missing entry reads as 0 and changes
        // nothing.
        if (stateJO != null) {
            int state = stateJO.optInt(Integer.toString(account.getTbId()));
            if (state == 5) {
                return null;
            } else if (state == 4) {
                status = 6;
            }
        }

        if (senderId == account.getTbId()) {
            boolean starred = false;
            // check state of the other participants
            if (stateJO != null) {
                // starred is set when any other participant's state is 2, 3, 4 or 5; the account's
                // own entry is skipped and each key must parse as an int. With account 10,
                // {"10":1,"22":3} gives true and {"10":4,"22":1} gives false.
                Iterator<String> iterator = stateJO.keys();
                while (iterator.hasNext()) {
                    String key = String.valueOf(iterator.next());
                    int userId = Integer.valueOf(key);
                    if (userId != account.getTbId()) {
                        int state = stateJO.optInt(key);
                        if (state == 2 || state == 3 || state == 4 || state == 5) {
                            starred = true;
                            break;
                        }
                    }
                }
            }

            return new StarredMessage(messageId, 0, senderId, receiverId, conversationId,
                    isGroup, status, (short) 0, new Date(timestamp), meta, timeTask, starred);
        } else {
            boolean flagged = false;
            // check own state
            if (stateJO != null) {
                // Own state 5 already returned null above, so only 3 or 4 can set flagged here;
                // with 4 the status is also 6.
                int state = stateJO.optInt(Integer.toString(account.getTbId()));
                if (state == 3 || state == 4) {
                    flagged = true;
                }
            }

            return new FlaggedMessage(messageId, 0, senderId, receiverId, conversationId,
                    isGroup, status, (short) 0, new Date(timestamp), meta, timeTask, flagged);
        }
    }

    /**
     * Posts one request carrying the token, app key, client type and all message ids comma-joined
     * in list order, e.g. ids 5, 9 and 12 give "5,9,12"; an empty list posts an empty string.
     * Returns the parsed server copies in response order, or an empty list, not null, when the
     * call fails or has no "data" array.
     */
    public static ArrayList<Message> fetchMessages(AccountInfo account, ArrayList<Message> messages) {
        HashMap<String, String> params = new HashMap<>();
        {
            params.put("token", account.getAccessTokenValue());
            params.put("appKey", account.getAppKey());
            params.put("clientType", "1");
        }
        {
            StringBuilder buffer = new StringBuilder();
            String flag = "";
            for (Message message: messages) {
                buffer.append(flag).append(message.getId().toString());
                flag = ",";
            }
            params.put("messageId", buffer.toString());
        }
        HttpResponse response = ApiClient.post(ApiEndpoints.buildUrl("api/message/ids"), params);
        ArrayList<Message> retrievedMessages = new ArrayList<>();
        // Data is read only from a successful answer with a body.
        if (response != null && response.isSuccess() && response.getData() != null) {
            JSONArray dataJA = response.getData().optJSONArray("data");
            if (dataJA != null && dataJA.length() > 0) {
                int len = dataJA.length();
                for (int i=0; i<len; i++) {
                    JSONObject messageJO = dataJA.optJSONObject(i);
                    if (messageJO != null) {
                        Message message = parseMessage(account, messageJO, true);
                        if (message != null) {
                            retrievedMessages.add(message);
                        }
                    }
                }
            }
        }
        return retrievedMessages;
    }

    /**
     * Same request as fetchMessages, but it takes the ids directly and returns the copies keyed by
     * id; a repeated id in the response keeps its later copy, and messages dropped by parseMessage
     * are absent.
     */
    public static HashMap<BigInteger, Message> fetchMessagesById(AccountInfo account, ArrayList<BigInteger> messageIds) {
        HashMap<String, String> params = new HashMap<>();
        {
            params.put("token", account.getAccessTokenValue());
            params.put("appKey", account.getAppKey());
            params.put("clientType", "1");
        }
        {
            StringBuilder buffer = new StringBuilder();
            String flag = "";
            Iterator<BigInteger> iterator = messageIds.iterator();
            while (iterator.hasNext()) {
                BigInteger messageId = iterator.next();
                buffer.append(flag).append(messageId.toString());
                flag = ",";
            }
            params.put("messageId", buffer.toString());
        }
        HttpResponse response = ApiClient.post(ApiEndpoints.buildUrl("api/message/ids"), params);
        HashMap<BigInteger, Message> retrievedMessages = new HashMap<>();
        if (response != null && response.isSuccess() && response.getData() != null) {
            JSONArray dataJA = response.getData().optJSONArray("data");
            if (dataJA != null && dataJA.length() > 0) {
                int len = dataJA.length();
                for (int i=0; i<len; i++) {
                    JSONObject messageJO = dataJA.optJSONObject(i);
                    if (messageJO != null) {
                        Message message = parseMessage(account, messageJO, true);
                        if (message != null) {
                            retrievedMessages.put(message.getId(), message);
                        }
                    }
                }
            }
        }
        return retrievedMessages;
    }
}
