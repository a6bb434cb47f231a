/*
 * Models one request as it arrives in JSON: id and label, applicant id, status fields, timestamps,
 * a list of action strings, nested reference, access, watch and respondent parts, and a log of
 * LogEntry records. fromJson maps each key with org.json defaults and hands each nested object to
 * its own type's fromJson. getDisplayStatus uses the Status2 constants to choose between the raw
 * status and its display name.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestDetail {

    private int id;
    private String label;
    private int applicant;
    private String statusName;
    private String status;
    private boolean requireAction;
    private String detailUrl;
    private long datetime;
    private long lastUpdate;
    private ArrayList<String> actions;
    private ReferenceInfo ref;
    private CardRoutingRule access;
    private WatchInfo watch;
    private RespondentInfo respondent;
    private ArrayList<LogEntry> log;

    public RequestDetail(int id, String label, int applicant, String statusName, String status, boolean requireAction, String detailUrl, long datetime, long lastUpdate, ArrayList<String> actions, ReferenceInfo ref, CardRoutingRule access, WatchInfo watch, RespondentInfo respondent, ArrayList<LogEntry> log) {
        this.id = id;
        this.label = label;
        this.applicant = applicant;
        this.statusName = statusName;
        this.status = status;
        this.requireAction = requireAction;
        this.detailUrl = detailUrl;
        this.datetime = datetime;
        this.lastUpdate = lastUpdate;
        this.actions = actions;
        this.ref = ref;
        this.access = access;
        this.watch = watch;
        this.respondent = respondent;
        this.log = log;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public int getApplicant() {
        return applicant;
    }

    // Ongoing requests show their status name, all others the raw status.
    public String getDisplayStatus() {
        // Example: status "ongoing" with statusName "Waiting" returns "Waiting", and status
        // "closed" returns "closed". status must not be null, because switching on a null String
        // throws NullPointerException; fromJson always supplies a non-null string.
        String display = status;
        switch (status) {
            case Status2.ONGOING: {
                display = statusName;
                break;
            }
        }
        return display;
    }

    public String getStatusName() {
        return statusName;
    }

    public String getStatus() {
        return status;
    }

    public boolean isRequireAction() {
        return requireAction;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public long getDatetime() {
        return datetime;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public ArrayList<String> getActions() {
        return actions;
    }

    public ReferenceInfo getRef() {
        return ref;
    }

    public CardRoutingRule getAccess() {
        return access;
    }

    public WatchInfo getWatch() {
        return watch;
    }

    public RespondentInfo getRespondent() {
        return respondent;
    }

    public ArrayList<LogEntry> getLog() {
        return log;
    }

    /**
     * Returns null only for null input. Every missing scalar becomes 0, false or an empty string,
     * and both lists are non-null even when their keys are absent.
     */
    public static RequestDetail fromJson(JSONObject jobject) {
        RequestDetail result = null;
        if (jobject != null) {
            int id = jobject.optInt("id");
            String label = jobject.optString("label");
            int applicant = jobject.optInt("applicant");
            String statusName = jobject.optString("statusName");
            String status = jobject.optString("status");
            boolean requireAction = jobject.optBoolean("requireAction");
            String detailUrl = jobject.optString("detailUrl");
            long datetime = jobject.optLong("datetime");
            long lastUpdate = jobject.optLong("lastUpdate");

            ArrayList<String> actions = new ArrayList<>();
            // The JSON key is the singular "action". Each element is converted to text with
            // optString, so the number 3 becomes "3".
            JSONArray action_arr = jobject.optJSONArray("action");
            if (action_arr != null && action_arr.length() > 0) {
                for (int i = 0; i < action_arr.length(); i++) {
                    String action = action_arr.optString(i);
                    actions.add(action);
                }
            }
            // Each nested part is parsed by its own fromJson; for watch and respondent, a missing
            // key leaves the field null.
            JSONObject jref = jobject.optJSONObject("ref");
            ReferenceInfo ref = ReferenceInfo.fromJson(jref);

            JSONObject jaccess = jobject.optJSONObject("access");
            CardRoutingRule access = CardRoutingRule.fromJson(jaccess);

            JSONObject jwatch = jobject.optJSONObject("watch");
            WatchInfo watch = WatchInfo.fromJson(jwatch);

            JSONObject jrespondent = jobject.optJSONObject("respondent");
            RespondentInfo respondent = RespondentInfo.fromJson(jrespondent);

            ArrayList<LogEntry> log = new ArrayList<>();
            JSONArray jlog_arr = jobject.optJSONArray("log");
            // Entries that are not JSON objects get null from optJSONObject and then from
            // LogEntry.fromJson, and they are skipped. The log therefore holds only parsed
            // entries: for [{...}, 5], only the first survives.
            if (jlog_arr != null) {
                for (int i = 0; i < jlog_arr.length(); i++) {
                    JSONObject jlog = jlog_arr.optJSONObject(i);
                    LogEntry logEntry = LogEntry.fromJson(jlog);
                    if (logEntry != null)
                        log.add(logEntry);
                }
            }

            result = new RequestDetail(id, label, applicant, statusName, status, requireAction, detailUrl, datetime, lastUpdate, actions, ref, access, watch, respondent, log);
        }
        return result;
    }


    /**
     * Status values compared in getDisplayStatus. They are compile-time constants, which a String
     * switch case label requires.
     */
    public class Status2 {

        public static final String ONGOING = "ongoing";
        public static final String CLOSED = "closed";
        public static final String ERROR = "error";
        public static final String REJECTED = "rejected";

    }
}
