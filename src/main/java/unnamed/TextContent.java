/*
 * Keeps a text message's fields in the JSON object held by MessageContent and converts the two
 * nested values to and from JSON: LinkPreview as url and metaTags, Mentions as list, timestamp and
 * info. The getters build a new wrapper from the stored JSON on each call, so changing a returned
 * LinkPreview or Mentions changes nothing stored until it is passed back to its setter.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meta type 1: the text, the link preview chosen in the composer ("linkPreview": the URL and its
 * og: tags) and the mentions of a group message ("mentions").
 */
public class TextContent extends MessageContent {

    public TextContent(String content) {
        super(content);
    }

    public TextContent(byte[] payload) {
        super(payload);
    }

    public TextContent(String content, boolean fromServer) {
        super(content);
    }

    /**
     * Passes meta type 1 to the parent together with the kind and the pending file's JSON.
     */
    public TextContent(String kind, JSONObject pendingFile) {
        super(1, kind, pendingFile);
    }

    public String getText() {
        // optString gives an empty string when no text is stored.
        return json.optString("text");
    }

    public void setText(String text) {
        put("text", text);
    }

    public LinkPreview getLinkPreview() {
        JSONObject preview = json.optJSONObject("linkPreview");
        // Null when the key is absent or holds something other than a JSON object.
        return preview != null ? new LinkPreview(preview) : null;
    }

    public void setLinkPreview(LinkPreview linkPreview) {
        put("linkPreview", linkPreview != null ? linkPreview.toJson() : null);
    }

    public Mentions getMentions() {
        JSONObject mentions = json.optJSONObject("mentions");
        return mentions != null ? new Mentions(mentions) : null;
    }

    public void setMentions(Mentions mentions) {
        put("mentions", mentions != null ? mentions.toJson() : null);
    }

    @Override
    public String getPushContent() {
        String push = super.getPushContent();
        // The parent's push text wins when it is not empty; otherwise the message text is used,
        // which may itself be empty.
        return push.length() > 0 ? push : getText();
    }

    /**
     * A URL and the og: tags read from its page ("og:title", "og:image"...).
     */
    public static class LinkPreview {
        private String url;
        private JSONObject metaTags;

        public LinkPreview(String url, JSONObject metaTags) {
            this.url = url;
            // A null tag set becomes an empty object, so getMetaTags never returns null.
            this.metaTags = metaTags != null ? metaTags : new JSONObject();
        }

        LinkPreview(JSONObject json) {
            // A missing url reads as an empty string and missing tags as an empty object.
            this(json.optString("url"), json.optJSONObject("metaTags"));
        }

        public String getUrl() {
            return url;
        }

        public JSONObject getMetaTags() {
            return metaTags;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("url", url);
                json.put("metaTags", metaTags);
            } catch (JSONException e) {
                // On a JSONException the object is still returned, holding whatever was put before
                // the throw.
                e.printStackTrace();
            }
            return json;
        }
    }

    /**
     * The mentions of one message, last in the text first, with the time they were collected.
     * Info is set only on the one-to-one alert copies sent to mentioned users outside the group.
     */
    public static class Mentions {
        private ArrayList<Mention> mentionList;
        private Info info;
        private long timestamp;

        public Mentions(ArrayList<Mention> mentionList, Info info, long timestamp) {
            // A null list becomes empty, so toJson and getMentionList never see null.
            this.mentionList = mentionList != null ? mentionList : new ArrayList<Mention>();
            this.info = info;
            this.timestamp = timestamp;
        }

        Mentions(JSONObject json) {
            // A missing timestamp reads as 0; info starts null and is set below only when the key
            // holds an object.
            this(new ArrayList<Mention>(), null, json.optLong("timestamp"));
            JSONArray list = json.optJSONArray("list");
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject m = list.optJSONObject(i);
                    // Entries that are not objects are skipped; a missing offset reads as 0 and
                    // missing strings as empty.
                    if (m != null) {
                        mentionList.add(new Mention(m.optString("id"), m.optString("type"), m.optString("text"), m.optInt("offset")));
                    }
                }
            }
            JSONObject infoJson = json.optJSONObject("info");
            if (infoJson != null) {
                info = new Info(infoJson);
            }
        }

        public ArrayList<Mention> getMentionList() {
            return mentionList;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                JSONArray list = new JSONArray();
                for (Mention m : mentionList) {
                    JSONObject mj = new JSONObject();
                    mj.put("id", m.getId());
                    mj.put("type", m.getType());
                    mj.put("text", m.getText());
                    mj.put("offset", m.getOffset());
                    list.put(mj);
                }
                // The list is always written, even when empty, so reading it back gives an empty
                // list rather than none.
                json.put("list", list);
                json.put("timestamp", timestamp);
                // Info is written only when set, matching the JSON constructor, which leaves it
                // null when the key is absent.
                if (info != null) {
                    json.put("info", info.json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        /**
         * One mention: the user's tbId as text, "user" or "group", the text as written ("@Ann")
         * and its offset in the message.
         */
        public static class Mention {
            private String id;
            private String type;
            private String text;
            private int offset;

            public Mention(String id, String type, String text, int offset) {
                this.id = id;
                this.type = type;
                this.text = text;
                this.offset = offset;
            }

            public String getId() {
                return id;
            }

            public String getType() {
                return type;
            }

            public String getText() {
                return text;
            }

            public int getOffset() {
                return offset;
            }

            /**
             * The only field of a Mention that can change after construction.
             */
            public void setOffset(int offset) {
                this.offset = offset;
            }
        }

        /**
         * Who mentioned whom, and in which group.
         */
        public static class Info {
            /**
             * Holds the six values as JSON directly, and Mentions.toJson writes this object as it
             * is under "info".
             */
            private JSONObject json = new JSONObject();

            public Info(int senderId, String senderName, int targetId, String targetName, int groupId, String groupName) {
                try {
                    json.put("senderId", senderId);
                    json.put("senderName", senderName);
                    json.put("targetId", targetId);
                    json.put("targetName", targetName);
                    json.put("groupId", groupId);
                    json.put("groupName", groupName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Info(JSONObject json) {
                // Keeps the object read from the message as given, so any fields beyond the six
                // survive a write back.
                this.json = json;
            }
        }
    }
}
