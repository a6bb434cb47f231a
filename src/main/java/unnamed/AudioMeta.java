/*
 * Wraps an attachment's meta object; a null object is swapped for an empty one, so getDuration
 * then returns 0 instead of throwing.
 */
package unnamed;

import org.json.JSONObject;

/**
 * The media details of one album attachment ("meta" of a video item): its length in
 * milliseconds.
 */
public class AudioMeta {
    private JSONObject json;

    public AudioMeta(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    public long getDuration() {
        return json.optLong("duration");
    }
}
