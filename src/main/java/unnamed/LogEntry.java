/*
 * Turns one JSON log record into a LogEntry holding a timestamp, a system flag, an operation
 * string and two parties, a subject and an object. fromJson reads the scalar fields with org.json
 * defaults and hands the nested "subject" and "object" objects to LogSubject.fromJson and
 * LogObject.fromJson. Both of those parse the same shape: type, content, url and two integer id
 * arrays. A null input at any level yields null rather than an exception.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogEntry {

    /**
     * Filled by optLong, so an absent or unparseable "datetime" becomes 0.
     */
    private long datetime;
    private boolean system;
    private String operation;
    private LogSubject subject;
    private LogObject object;

    public LogEntry(long datetime, boolean system, String operation, LogSubject subject, LogObject object) {
        this.datetime = datetime;
        this.system = system;
        this.operation = operation;
        this.subject = subject;
        this.object = object;
    }

    public long getDatetime() {
        return datetime;
    }

    public boolean isSystem() {
        return system;
    }

    public String getOperation() {
        return operation;
    }

    public LogSubject getSubject() {
        return subject;
    }

    public LogObject getObject() {
        return object;
    }

    /**
     * Returns null for null input. Otherwise it always builds an entry, with missing fields set to
     * defaults: 0 for datetime, false for system and an empty string for operation.
     */
    public static LogEntry fromJson(JSONObject jlog) {
        LogEntry result = null;
        if (jlog != null) {
            long datetime = jlog.optLong("datetime");
            boolean system = jlog.optBoolean("system");
            String operation = jlog.optString("operation");

            // optJSONObject gives null when "subject" is missing or is not an object, and
            // LogSubject.fromJson then returns null, so getSubject can be null; "object" behaves
            // the same way.
            JSONObject jsubject = jlog.optJSONObject("subject");
            LogSubject subject = LogSubject.fromJson(jsubject);

            JSONObject jobject = jlog.optJSONObject("object");
            LogObject object = LogObject.fromJson(jobject);

            result = new LogEntry(datetime, system, operation, subject, object);
        }
        return result;
    }

    /**
     * One side of a log record. Its id lists are never null when built by fromJson, but they may
     * be empty.
     */
    public static class LogSubject {
        private String type;
        private ArrayList<Integer> tbIds;
        private ArrayList<Integer> networkIds;
        private String content;
        private String url;

        public LogSubject(String type, ArrayList<Integer> tbIds, ArrayList<Integer> networkIds, String content, String url) {
            this.type = type;
            this.tbIds = tbIds;
            this.networkIds = networkIds;
            this.content = content;
            this.url = url;
        }

        public String getType() {
            return type;
        }

        public ArrayList<Integer> getTbIds() {
            return tbIds;
        }

        public ArrayList<Integer> getNetworkIds() {
            return networkIds;
        }

        public String getContent() {
            return content;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Parses the "tbId" and "networkId" arrays into lists in source order and keeps
         * duplicates. optInt turns an element that is not a number into 0, so [5, "x", 7] becomes
         * [5, 0, 7].
         */
        public static LogSubject fromJson(JSONObject jobject) {
            LogSubject result = null;
            if (jobject != null) {
                // optString yields an empty string, not null, when the key is absent.
                String type = jobject.optString("type");
                String content = jobject.optString("content");
                String url = jobject.optString("url");

                ArrayList<Integer> tbIds = new ArrayList<>();
                JSONArray jtbId_arr = jobject.optJSONArray("tbId");
                // A missing or non-array "tbId" leaves the list empty rather than null.
                if (jtbId_arr != null && jtbId_arr.length() > 0) {
                    for (int i = 0; i < jtbId_arr.length(); i++) {
                        final int tbId = jtbId_arr.optInt(i);
                        tbIds.add(tbId);
                    }
                }
                ArrayList<Integer> networkIds = new ArrayList<>();
                JSONArray jnetworkId_arr = jobject.optJSONArray("networkId");
                if (jnetworkId_arr != null && jnetworkId_arr.length() > 0) {
                    for (int i = 0; i < jnetworkId_arr.length(); i++) {
                        final int networkId = jnetworkId_arr.optInt(i);
                        networkIds.add(networkId);
                    }
                }
                result = new LogSubject(type, tbIds, networkIds, content, url);
            }
            return result;
        }
    }

    /**
     * Has the same fields and parsing as LogSubject, read from the record's "object" key.
     */
    public static class LogObject {
        private String type;
        private ArrayList<Integer> tbIds;
        private ArrayList<Integer> networkIds;
        private String content;
        private String url;

        public LogObject(String type, ArrayList<Integer> tbIds, ArrayList<Integer> networkIds, String content, String url) {
            this.type = type;
            this.tbIds = tbIds;
            this.networkIds = networkIds;
            this.content = content;
            this.url = url;
        }

        public String getType() {
            return type;
        }

        public ArrayList<Integer> getTbIds() {
            return tbIds;
        }

        public ArrayList<Integer> getNetworkIds() {
            return networkIds;
        }

        public String getContent() {
            return content;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Works exactly like LogSubject.fromJson: null for null input, empty lists for absent
         * arrays and 0 for non-numeric elements.
         */
        public static LogObject fromJson(JSONObject jobject) {
            LogObject result = null;
            if (jobject != null) {
                String type = jobject.optString("type");
                String content = jobject.optString("content");
                String url = jobject.optString("url");

                ArrayList<Integer> tbIds = new ArrayList<>();
                JSONArray jtbId_arr = jobject.optJSONArray("tbId");
                if (jtbId_arr != null && jtbId_arr.length() > 0) {
                    for (int i = 0; i < jtbId_arr.length(); i++) {
                        final int tbId = jtbId_arr.optInt(i);
                        tbIds.add(tbId);
                    }
                }
                ArrayList<Integer> networkIds = new ArrayList<>();
                JSONArray jnetworkId_arr = jobject.optJSONArray("networkId");
                if (jnetworkId_arr != null && jnetworkId_arr.length() > 0) {
                    for (int i = 0; i < jnetworkId_arr.length(); i++) {
                        final int networkId = jnetworkId_arr.optInt(i);
                        networkIds.add(networkId);
                    }
                }
                result = new LogObject(type, tbIds, networkIds, content, url);
            }
            return result;
        }
    }

}
