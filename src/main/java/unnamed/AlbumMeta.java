/*
 * Keeps an album's attachments as a list of AttachmentItem objects, each reading and writing its
 * own JSONObject. Every constructor lets MessageContent set up json and then calls readItems,
 * which wraps each object of the "file" array. toJson goes the other way and writes the current
 * list back under "file", so changes made to an item reach the output.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meta type 3: an album of attachments ("file": images, a video, a contact card or a file). The
 * first item's MIME type tells which of them the album is.
 */
public class AlbumMeta extends MessageContent {

    /**
     * Never null after construction, because readItems and setItems both fall back to an empty
     * list.
     */
    private ArrayList<AttachmentItem> items;

    public AlbumMeta(String content) {
        super(content);
        readItems();
    }

    public AlbumMeta(byte[] payload) {
        super(payload);
        readItems();
    }

    /**
     * The server's copy (the sendFile answer, a fetched message) has the same fields as the
     * stored one, so fromServer changes nothing in the reading.
     */
    public AlbumMeta(String content, boolean fromServer) {
        super(content);
        readItems();
    }

    /**
     * Type 3 goes to MessageContent along with the pending file's JSON; readItems then reads
     * whatever "file" array the resulting json holds.
     */
    public AlbumMeta(String kind, JSONObject pendingFile) {
        super(3, kind, pendingFile);
        readItems();
    }

    private void readItems() {
        items = new ArrayList<>();
        // A missing array gives an empty album, and entries that are not objects are skipped.
        JSONArray files = json.optJSONArray("file");
        if (files != null) {
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.optJSONObject(i);
                if (file != null) {
                    items.add(new AttachmentItem(file));
                }
            }
        }
    }

    public ArrayList<AttachmentItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<AttachmentItem> items) {
        // A null list becomes an empty one, so toJson then writes an empty file array.
        this.items = items != null ? items : new ArrayList<AttachmentItem>();
    }

    @Override
    public JSONObject toJson() {
        JSONArray files = new JSONArray();
        // The array is rebuilt from the current items on every call and replaces whatever json
        // held under "file".
        for (AttachmentItem item : items) {
            files.put(item.json);
        }
        put("file", files);
        return json;
    }

    /**
     * One attachment: its server URL ("name"), file name, MIME type, size and preview URL as the
     * server's sendFile answer gives them, plus the local paths ("path", "previewPath") of a file sent from here.
     */
    public static class AttachmentItem {
        /**
         * All of the item's data lives in this object; every getter reads from it and every setter
         * writes to it.
         */
        private JSONObject json;

        AttachmentItem(JSONObject json) {
            this.json = json;
        }

        public AttachmentItem(String fileName, String mimeType, String filePath, int fileSize, String previewPath,
                              Dimension dimensions, String previewName, String previewDescription, boolean local) {
            // The keys written here are the local ones (path, previewPath, local), not the
            // server's name and preview. Width and height are written only when dimensions are
            // given; without them, getDimensions returns null.
            this(new JSONObject());
            try {
                json.put("fileName", fileName);
                json.put("mimeType", mimeType);
                json.put("path", filePath);
                json.put("size", fileSize);
                json.put("previewPath", previewPath);
                if (dimensions != null) {
                    json.put("width", dimensions.width);
                    json.put("height", dimensions.height);
                }
                json.put("previewName", previewName);
                json.put("previewDescription", previewDescription);
                json.put("local", local);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getFileName() {
            // Absent keys give null here and in the other getters with a null default; only
            // getMimeType falls back to an empty string.
            return json.optString("fileName", null);
        }

        public String getMimeType() {
            return json.optString("mimeType", "");
        }

        /**
         * Where the server serves the file ("name"); also the key the download of it goes under.
         */
        public String getUrl() {
            return json.optString("name", null);
        }

        public String getFilePath() {
            return json.optString("path", null);
        }

        public String getPreviewPath() {
            return json.optString("previewPath", null);
        }

        public String getPreviewUrl() {
            return json.optString("preview", null);
        }

        public long getFileSize() {
            // Returns 0 when the size is missing.
            return json.optLong("size");
        }

        public Dimension getDimensions() {
            // Both width and height must be present; either one alone gives null.
            if (json.has("width") && json.has("height")) {
                return new Dimension(json.optInt("width"), json.optInt("height"));
            }
            return null;
        }

        public String getPreviewName() {
            return json.optString("previewName", null);
        }

        public String getPreviewDescription() {
            return json.optString("previewDescription", null);
        }

        /**
         * The extension of the file name ("pdf" for "report.pdf"), empty when it has none.
         */
        public String getExtension() {
            String name = getFileName();
            // Only the text after the last dot counts: archive.tar.gz gives gz, while README,
            // report. and a null name all give an empty string.
            int dot = name != null ? name.lastIndexOf('.') : -1;
            return dot >= 0 ? name.substring(dot + 1) : "";
        }

        /**
         * The part of the local file name that tells one attachment's file from another's: its
         * extension.
         */
        public String getFileKey() {
            return getExtension();
        }

        /** The name an opened copy of the file is given: the file's own name. */
        public String getFolder() {
            return json.optString("fileName", null);
        }

        public String getPageInfo() {
            return json.optString("pageInfo", null);
        }

        public AudioMeta getMeta() {
            // Passes the nested meta object, or null when there is none.
            return new AudioMeta(json.optJSONObject("meta"));
        }

        public boolean isUploaded() {
            // False until setUploaded stores true.
            return json.optBoolean("uploaded");
        }

        public void setUploaded(boolean uploaded) {
            try {
                // Writes into the same object that toJson collects, so the flag appears in the
                // next toJson output.
                json.put("uploaded", uploaded);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public static class Dimension {
            public int width;
            public int height;

            public Dimension(int width, int height) {
                this.width = width;
                this.height = height;
            }
        }
    }
}
