/*
 * Turns a map of per-message state changes into one outgoing state-change container, and answers
 * containers from the server with acks. create drops messages without a usable server id, builds
 * the JSON change list, fills the header from its arguments and stores the payload as UTF-8 bytes.
 * The two ack builders share one private helper that sends the ack back the way the container
 * came. The class keeps no state of its own between calls.
 */
package unnamed;

import android.util.Pair;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the state-change container this account sends about received or own messages (type 57,
 * payload {"changes":[{"id": server id, "localId": n, "old": n, "new": n}]}), and the acks of the
 * containers the server sends (46 for a 45 container, 59 for a 57/58 state change; their
 * messageId is the container's).
 */
public class CloudMessageFactory {

    /**
     * One container for the messages of one conversation; messages without a server id are left
     * out. localId carries counter (MessageCounter), so each stored pending container is its own
     * row; flag 1 marks a change made while the app was in the background.
     */
    public static CloudContainer create(boolean isGroup, int counter, int tbId, int conversationId,
                                        boolean inBackground, Map<Message, Pair<Integer, Integer>> changes) {
        // Entries are added in the map's iteration order. An empty map, or one whose messages are
        // all skipped, still gives a container whose change list is empty.
        JSONArray list = new JSONArray();
        for (Map.Entry<Message, Pair<Integer, Integer>> entry : changes.entrySet()) {
            BigInteger id = entry.getKey().getId();
            // signum() <= 0 drops zero and negative ids as well as null ones, so only positive
            // server ids reach the list.
            if (id == null || id.signum() <= 0) {
                continue;
            }
            try {
                list.put(new JSONObject().put("id", id.toString()).put("localId", entry.getKey().getIdType())
                        .put("old", entry.getValue().first).put("new", entry.getValue().second));
            } catch (JSONException e) {
                // A JSONException here loses only this entry; the remaining messages are still
                // added and sent.
                e.printStackTrace();
            }
        }
        CloudContainer container = new CloudContainer();
        container.setType((short) 57);
        container.setSenderId(tbId);
        container.setReceiverId(conversationId);
        // The receiver type is 1 for a group conversation and 0 for a one-to-one conversation.
        container.setReceiverType((byte) (isGroup ? 1 : 0));
        container.setLocalMessageId(counter);
        container.setFlag(inBackground ? 1 : 0);
        container.setTimestamp(new Date());
        String payload;
        try {
            payload = new JSONObject().put("changes", list).toString();
        } catch (JSONException e) {
            // The fallback keeps the payload valid JSON of the same shape, with an empty change
            // list.
            payload = "{\"changes\":[]}";
        }
        container.setPayload(payload.getBytes(StandardCharsets.UTF_8));
        return container;
    }

    /**
     * The ack of a received state-change container (57 or 58): type 59.
     */
    public static CloudAck createStateAck(CloudContainer container) {
        return ack(container, 59);
    }

    /**
     * The ack of a received cloud container (45): type 46.
     */
    public static CloudAck createContainerAck(CloudContainer container) {
        return ack(container, 46);
    }

    /**
     * The ack swaps sender and receiver. For example, a container sent from 12 to 34 with message
     * id 900 gives an ack from 34 to 12 that carries 900. The ack's timestamp is when it was
     * built, not the container's time.
     */
    private static CloudAck ack(CloudContainer container, int type) {
        CloudAck ack = new CloudAck();
        ack.setType((short) type);
        ack.setSenderId(container.getReceiverId());
        ack.setReceiverId(container.getSenderId());
        ack.setMessageId(container.getMessageId());
        ack.setTimestamp(new Date());
        return ack;
    }
}
