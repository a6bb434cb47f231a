/*
 * Holds one JSONObject that every constructor fills: parsed text, decoded bytes, or a fresh object
 * for a new meta. Getters read it with opt, so absent keys give defaults, and setters change it
 * through put. toJson returns that same object rather than a copy, so changes made to the result
 * change the meta.
 */
package unnamed;

import java.nio.charset.Charset;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The meta of a message, kept as its JSON object. "type" is the meta type (1 text, 2 voice,
 * 3 album, 4 and 5 plain placeholders, 6 location, 7 blast, 8 file), "kind" the name the sender
 * gave it ("tb_text", "tb_img_gp"...), "reply" the JSON of the message replied to and
 * "pendingFile" a file still to be sent with it. Subclasses read their own fields from the same
 * object, so toJson always gives back everything that was read.
 */
public class MessageContent {

    protected JSONObject json;

    public MessageContent(String content) {
        this(parse(content));
    }

    public MessageContent(byte[] payload) {
        // Bytes are decoded as UTF-8; a null payload gives an empty meta.
        this(parse(payload != null ? new String(payload, Charset.forName("UTF-8")) : null));
    }

    /**
     * A null kind or pendingFile is left out, because put removes keys given null.
     */
    public MessageContent(int type, String kind, JSONObject pendingFile) {
        this(new JSONObject());
        put("type", type);
        put("kind", kind);
        put("pendingFile", pendingFile);
    }

    protected MessageContent(JSONObject json) {
        // A null object is replaced by an empty one, so json is never null.
        this.json = json != null ? json : new JSONObject();
    }

    /**
     * Text that is not a JSON object gives an empty meta, whose type reads as 0.
     */
    protected static JSONObject parse(String content) {
        if (content != null) {
            try {
                return new JSONObject(content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }

    protected void put(String key, Object value) {
        try {
            // Null removes the key, so each setter given null clears its field; a JSON error is
            // printed and the meta is left unchanged.
            if (value == null) {
                json.remove(key);
            } else {
                json.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getType() {
        // Reads 0 when the key is absent.
        return json.optInt("type");
    }

    public String getKind() {
        return json.optString("kind", null);
    }

    public JSONObject getReply() {
        return json.optJSONObject("reply");
    }

    public void setReply(JSONObject reply) {
        put("reply", reply);
    }

    public JSONObject getPendingFile() {
        return json.optJSONObject("pendingFile");
    }

    public void setPendingFile(JSONObject pendingFile) {
        put("pendingFile", pendingFile);
    }

    /**
     * The extras built by the composer ({"reply": {...}}) become fields of this meta. A null
     * object adds nothing.
     */
    public void setExtra(JSONObject extra) {
        // Each key overwrites the field of the same name, so {"reply": {...}} replaces any earlier
        // reply.
        if (extra != null) {
            Iterator<String> keys = extra.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                put(key, extra.opt(key));
            }
        }
    }

    /**
     * The text a push notification shows for this message; empty when the sender set none.
     */
    public String getPushContent() {
        return json.optString("pushContent");
    }

    public void setPushContent(String pushContent) {
        put("pushContent", pushContent);
    }

    public JSONObject toJson() {
        return json;
    }

    /**
     * The meta as it is embedded in another message (a reply): a copy without its own reply and
     * pending file, so replies never nest.
     */
    public static JSONObject convertMetaJson(JSONObject metaJson, int myUserId) throws JSONException {
        // Round-tripping through text makes an independent copy, so the removals leave the
        // original meta untouched; "timertask" is dropped as well.
        JSONObject converted = new JSONObject(metaJson.toString());
        converted.remove("reply");
        converted.remove("pendingFile");
        converted.remove("timertask");
        return converted;
    }
}
