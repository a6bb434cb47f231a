/*
 * Reads a blast's fields from the JSON held by MessageContent, turning missing keys into null,
 * zero or empty lists instead of throwing. MessageAttachment and BotOption wrap entries of the
 * "attachments" and "options" arrays. MessageAttachment keeps the very JSONObject the array holds,
 * so setRead marks the blast's own JSON, while BotOption copies its two strings out. setFilePath
 * records the opened file's url in the same JSON through the inherited put.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meta type 7, a blast from the organisation: "blastType" 1 is a card (cover, title, body and a
 * "read more" url), 2 a bot form with attachments and options to answer with. "filePath" keeps
 * the url of the blast's file once it was opened.
 */
public class BlastMetaData extends MessageContent {

    public BlastMetaData(String content) {
        super(content);
    }

    public BlastMetaData(byte[] payload) {
        super(payload);
    }

    public BlastMetaData(String content, boolean fromServer) {
        super(content);
    }

    public int getBlastType() {
        // optInt gives 0 when "blastType" is missing or not a number, so such a blast matches
        // neither 1 nor 2.
        return json.optInt("blastType");
    }

    public String getTitle() {
        return json.optString("title", null);
    }

    public String getHeader() {
        return json.optString("header", null);
    }

    public String getBody() {
        return json.optString("body", null);
    }

    public String getUrl() {
        return json.optString("url", null);
    }

    public String getCoverUrl() {
        // A missing or non-object "cover" yields null here instead of an exception.
        JSONObject cover = json.optJSONObject("cover");
        return cover != null ? cover.optString("url", null) : null;
    }

    public AlbumMeta.AttachmentItem.Dimension getCoverSize() {
        JSONObject cover = json.optJSONObject("cover");
        // Both sides must be positive: a cover of 640 by 0 gives null, so callers need a null
        // check before sizing the image.
        if (cover != null && cover.optInt("width") > 0 && cover.optInt("height") > 0) {
            return new AlbumMeta.AttachmentItem.Dimension(cover.optInt("width"), cover.optInt("height"));
        }
        return null;
    }

    /** The blast type under the name FileOpener asks for it: 2, a bot form, has attachments to open. */
    public int getAttachmentType() {
        return getBlastType();
    }

    public ArrayList<MessageAttachment> getAttachments() {
        // A new list is built on every call, and an absent array gives an empty list, never null.
        ArrayList<MessageAttachment> attachments = new ArrayList<>();
        JSONArray list = json.optJSONArray("attachments");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject a = list.optJSONObject(i);
                // Entries that are not objects are skipped, so the list can be shorter than the
                // JSON array and its indices need not line up with it.
                if (a != null) {
                    attachments.add(new MessageAttachment(a));
                }
            }
        }
        return attachments;
    }

    public ArrayList<BotOption> getOptions() {
        ArrayList<BotOption> options = new ArrayList<>();
        JSONArray list = json.optJSONArray("options");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.optJSONObject(i);
                if (o != null) {
                    // optString without a default gives "" for a missing label or value.
                    options.add(new BotOption(o.optString("label"), o.optString("value")));
                }
            }
        }
        return options;
    }

    public String getFilePath() {
        return json.optString("filePath", null);
    }

    public void setFilePath(String filePath) {
        put("filePath", filePath);
    }

    /**
     * A file of a blast: its name, MIME type ("application/tw-form" and "application/tw-article"
     * open as web pages), url, size and the label of the folder it is saved under. read and
     * consumed are marks kept on the stored meta.
     */
    public static class MessageAttachment {
        /**
         * The object taken from the blast's attachments array, so writes through it change the
         * blast's JSON.
         */
        private JSONObject json;

        MessageAttachment(JSONObject json) {
            this.json = json;
        }

        public String getName() {
            return json.optString("name", null);
        }

        public String getMimeType() {
            // Defaults to "" instead of null, so MIME comparisons need no null check.
            return json.optString("mimeType", "");
        }

        public String getUrl() {
            return json.optString("url", null);
        }

        public long getSize() {
            return json.optLong("size");
        }

        public String getLabel() {
            return json.optString("label", null);
        }

        public boolean isRead() {
            return json.optBoolean("read");
        }

        public void setRead(boolean read) {
            try {
                // Writes into the shared object, so the mark lands in the blast's JSON; on failure
                // the catch only prints the trace.
                json.put("read", read);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * The index of the attachment with this url, or -1.
         */
        public static int findAttachment(ArrayList<MessageAttachment> attachments, String url) {
            for (int i = 0; i < attachments.size(); i++) {
                // A null url matches nothing and yields -1; when urls repeat, the first match
                // wins.
                if (url != null && url.equals(attachments.get(i).getUrl())) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * An answer a bot form offers: the label shown and the value sent back.
     */
    public static class BotOption {
        private String label;
        private String value;

        public BotOption(String label, String value) {
            this.label = label;
            this.value = value;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }
    }
}
