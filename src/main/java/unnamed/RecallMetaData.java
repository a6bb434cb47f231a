/*
 * Wraps a message's timer-task JSON and exposes its fields through an inner view that reads the
 * wrapped object live.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "timertask" of a message: a recall (or delete) of another message, set to run at a time.
 * "type" is "recall" or "delete", "target" the key of the message it acts on and "time" when.
 */
public class RecallMetaData {
    private JSONObject json;

    public RecallMetaData(JSONObject json) {
        // A null object becomes an empty one, so toJson never returns null and getRecallInfo
        // returns null.
        this.json = json != null ? json : new JSONObject();
    }

    public RecallMetaData(String content) {
        JSONObject parsed = null;
        try {
            parsed = new JSONObject(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Unparsable content is logged and replaced by an empty object, which gives the same
        // result as null.
        this.json = parsed != null ? parsed : new JSONObject();
    }

    /**
     * Null when the task holds no type.
     */
    public RecallInfo getRecallInfo() {
        return json.has("type") ? new RecallInfo() : null;
    }

    public JSONObject toJson() {
        return json;
    }

    /**
     * The class is non-static, so each getter reads the current json. A missing key gives an empty
     * string or 0.
     */
    public class RecallInfo {
        public String getType() {
            return json.optString("type");
        }

        public String getTarget() {
            return json.optString("target");
        }

        public long getTime() {
            return json.optLong("time");
        }
    }
}
