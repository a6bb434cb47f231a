/*
 * Runs one received state container through the message store. run decodes the payload as UTF-8
 * JSON, hands the user and group sections to apply, and then calls the callback. apply looks up
 * each listed message, works out its new flags from the per-user states, and saves and reports the
 * updates and deletions of each conversation.
 */
package unnamed;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies a state change container from the server (57 for one-to-one, 58 for groups; laid out
 * like a cloud container, {"user"|"group": {conversation: [message...]}}, each message with its
 * "state" by user). Own messages become received by the other side (state 2 to 5), others'
 * messages read (3 or 4); state 4 recalls a message (status 6), and this account's state 5
 * removes it here. The stored meta is kept. Then the listener is told and the manager acks.
 */
public class AckTask extends CallbackTask {
    private AccountInfo account;
    private CloudContainer container;
    private ConversationDatabaseAdapter messageStore;
    private CloudMessageListener listener;

    public AckTask(CloudMessageManager controller, AccountInfo account, CloudContainer container,
                   ConversationDatabaseAdapter messageStore, CloudMessageListener listener, TaskListener callback) {
        super(controller, callback);
        this.account = account;
        this.container = container;
        this.messageStore = messageStore;
        this.listener = listener;
    }

    public CloudContainer getContainer() {
        return container;
    }

    @Override
    public void run() {
        JSONObject json = null;
        try {
            json = new JSONObject(new String(container.getPayload(), "utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A payload that is not valid UTF-8 JSON ends the task here, without calling the callback.
        if (json == null) {
            return;
        }
        apply(json.optJSONObject("user"), false);
        apply(json.optJSONObject("group"), true);
        if (callback != null) {
            callback.onTaskStarted(this);
        }
    }

    private void apply(JSONObject conversations, boolean isGroup) {
        if (conversations == null) {
            return;
        }
        Iterator<String> keys = conversations.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Keys are conversation ids and are parsed as integers; createMessageHistory is called
            // before any message of that conversation is looked up.
            ConversationId conversation = new ConversationId(Integer.parseInt(key), isGroup);
            messageStore.createMessageHistory(conversation);
            JSONArray list = conversations.optJSONArray(key);
            List<Message> updated = new ArrayList<>();
            List<Message> deleted = new ArrayList<>();
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject messageJO = list.optJSONObject(i);
                JSONObject state = messageJO != null ? messageJO.optJSONObject("state") : null;
                String id = messageJO != null ? messageJO.optString("id") : "";
                // Entries without a state object or an id are skipped; the id is read as a
                // BigInteger for the lookup, and messages not in the store are ignored.
                if (state == null || id.length() == 0) {
                    continue;
                }
                Message stored = messageStore.findMessage(conversation.getId(), isGroup, new BigInteger(id));
                if (stored == null) {
                    continue;
                }
                // optInt gives 0 when this account has no entry. A 5 for this account puts the
                // message on the deleted list and skips every other change.
                int myState = state.optInt(Integer.toString(account.getTbId()));
                if (myState == 5) {
                    deleted.add(stored);
                    continue;
                }
                boolean recalled = false;
                boolean received = false;
                Iterator<String> users = state.keys();
                while (users.hasNext()) {
                    String user = users.next();
                    int s = state.optInt(user);
                    // A 4 from any user, this account included, marks a recall; received needs a
                    // state of 2 or more from some other user. Example with tbId 7: {"7":1,"9":3}
                    // gives received but no recall; {"7":4,"9":2} gives both.
                    recalled |= s == 4;
                    if (!user.equals(Integer.toString(account.getTbId())) && s >= 2) {
                        received = true;
                    }
                }
                if (recalled) {
                    stored.setStatus(6);
                }
                // The starred flag is only ever set here, never cleared; other messages are
                // flagged when this account's own state is 3 or 4.
                if (stored instanceof StarredMessage) {
                    ((StarredMessage) stored).setStarred(((StarredMessage) stored).isStarred() || received);
                } else if (myState == 3 || myState == 4) {
                    ((FlaggedMessage) stored).setFlagged(true);
                }
                // Every message that gets this far is saved, even when nothing changed.
                updated.add(stored);
            }
            // The listener hears about a batch only when the store reports that the write
            // succeeded.
            if (updated.size() > 0 && messageStore.updateMessages(conversation, updated)) {
                listener.onMessagesUpdated(conversation, updated);
            }
            if (deleted.size() > 0 && messageStore.deleteMessages(conversation, deleted)) {
                listener.onMessagesDeleted(conversation, deleted);
            }
        }
    }
}
