/*
 * Keeps a voice message's fields in the inherited json object. The getters read duration and size
 * with optInt, so a missing key reads as 0, and the setters write back through put.
 */
package unnamed;

import org.json.JSONObject;

/**
 * Meta type 2, a voice message: "duration" in whole seconds and "size" in PCM frames (960 frames
 * to each 60 ms chunk at 16 kHz).
 */
public class AudioContent extends MessageContent {

    public AudioContent(String content) {
        super(content);
    }

    public AudioContent(byte[] payload) {
        super(payload);
    }

    public AudioContent(String content, boolean fromServer) {
        super(content);
    }

    public AudioContent(String kind, JSONObject pendingFile) {
        super(2, kind, pendingFile);
    }

    public int getDuration() {
        return json.optInt("duration");
    }

    public void setDuration(int duration) {
        put("duration", duration);
    }

    /**
     * Reads the same size key that setSize writes; only the method names differ.
     */
    public int getTotalFrames() {
        return json.optInt("size");
    }

    public void setSize(int size) {
        put("size", size);
    }
}
