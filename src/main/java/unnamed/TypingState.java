/*
 * Keeps, per conversation, a map from user id to that user's latest Entry, fills it from incoming
 * packets through handleTyping or directly through onTyping, and schedules each entry's removal on
 * a daemon Timer once its lifetime ends. Every add and every timed removal calls the listeners of
 * that conversation, on the caller's thread for adds and on the timer thread for removals. send
 * only builds and sends the outgoing packet and changes no local state.
 */
package unnamed;

import com.allara.teamwork.app.TeamworkApplication;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Who is typing (1) or recording (2) in each conversation. send tells the other side that this
 * user is typing (packet 60: the conversation as receiver, the kind as type of signal and its
 * lifetime in ms as payload {"ttl"}); handleTyping records such a packet from someone else for
 * its lifetime. The chat screen listens by conversation and reads getUnreadCounts().
 */
public class TypingState {

    public static final short PACKET_TYPE = 60;

    private TeamworkApplication app;
    private ConcurrentHashMap<ConversationId, ConcurrentHashMap<Integer, Entry>> unreadCounts = new ConcurrentHashMap<>();
    private ConcurrentHashMap<ConversationId, CopyOnWriteArrayList<UnreadListener>> listeners = new ConcurrentHashMap<>();
    /**
     * A daemon thread, so pending removals do not keep the process alive; all removals run one
     * after another on it.
     */
    private Timer timer = new Timer("TypingState", true);

    public TypingState(TeamworkApplication app) {
        this.app = app;
    }

    public static class Entry {
        private int id;
        private int type;

        Entry(int id, int type) {
            this.id = id;
            this.type = type;
        }

        public int getId() {
            return id;
        }

        public int getType() {
            return type;
        }
    }

    public void addListener(ConversationId conversationId, UnreadListener listener) {
        CopyOnWriteArrayList<UnreadListener> list = listeners.get(conversationId);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            listeners.put(conversationId, list);
        }
        // A listener already registered for the conversation is not added twice.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public void removeListener(ConversationId conversationId, UnreadListener listener) {
        CopyOnWriteArrayList<UnreadListener> list = listeners.get(conversationId);
        if (list != null) {
            list.remove(listener);
        }
    }

    /**
     * By conversation, the users typing or recording there now.
     */
    public ConcurrentHashMap<ConversationId, ConcurrentHashMap<Integer, Entry>> getUnreadCounts() {
        return unreadCounts;
    }

    public void send(ConversationId conversationId, int type, long ttl) {
        Connection connection = app.getConnection();
        if (connection == null || !connection.isConnected()) {
            // Dropped without retry when there is no live connection.
            return;
        }
        CloudAck packet = new CloudAck();
        packet.setType(PACKET_TYPE);
        packet.setReceiverId(conversationId.getId());
        // Receiver type 1 marks a group and 0 a one-to-one chat, the same test handleTyping
        // applies on arrival.
        packet.setReceiverType((byte) (conversationId.isGroup() ? 1 : 0));
        packet.setKind((short) type);
        packet.setTimestamp(new Date());
        // For a ttl of 5000 the payload is the UTF-8 bytes of {"ttl":5000}.
        packet.setPayload(("{\"ttl\":" + ttl + "}").getBytes(Charset.forName("UTF-8")));
        connection.send(packet);
    }

    /**
     * A typing packet from another user: a group's id is its receiver, a one-to-one chat's the
     * sender.
     */
    public void handleTyping(CloudAck packet) {
        boolean isGroup = packet.getReceiverType() == 1;
        // In a one-to-one chat the receiver is this user, so the conversation is keyed by the
        // sender instead.
        ConversationId conversationId = new ConversationId(isGroup ? packet.getReceiverId() : packet.getSenderId(), isGroup);
        long ttl = 0;
        try {
            ttl = new JSONObject(new String(packet.getPayload(), Charset.forName("UTF-8"))).optLong("ttl");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing, zero, negative or unparsable ttl falls back to ChatConfig.RETRY_DELAY_MS.
        onTyping(conversationId, packet.getSenderId(), packet.getKind(), ttl > 0 ? ttl : ChatConfig.RETRY_DELAY_MS);
    }

    public void onTyping(final ConversationId conversationId, final int userId, int type, long ttl) {
        ConcurrentHashMap<Integer, Entry> members = unreadCounts.get(conversationId);
        if (members == null) {
            members = new ConcurrentHashMap<>();
            unreadCounts.put(conversationId, members);
        }
        final Entry entry = new Entry(userId, type);
        // A repeat from the same user replaces the entry, and each call keeps its own timer task
        // tied to the entry it put.
        members.put(userId, entry);
        notifyListeners(conversationId);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ConcurrentHashMap<Integer, Entry> current = unreadCounts.get(conversationId);
                // remove(key, value) deletes only this call's entry: with signals at 0 ms and 3000
                // ms, both 5000 ms long, the first task at 5000 finds the newer entry and does
                // nothing, and the second ends it at 8000.
                if (current != null && current.remove(userId, entry)) {
                    if (current.isEmpty()) {
                        // The empty map is dropped with remove(key, value), so a map put in its
                        // place meanwhile stays.
                        unreadCounts.remove(conversationId, current);
                    }
                    notifyListeners(conversationId);
                }
            }
        }, ttl);
    }

    private void notifyListeners(ConversationId conversationId) {
        CopyOnWriteArrayList<UnreadListener> list = listeners.get(conversationId);
        if (list != null) {
            for (UnreadListener l : list) {
                l.onUnreadUpdate();
            }
        }
    }
}
