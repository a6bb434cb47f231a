/*
 * Holds the fields of an error object from an API reply without allowing changes, and can render
 * them as an indented JSON string for logging.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiError {

    private final String message;

    private final int messageCode;

    private final String extMessage;

    private final String value;

    private final JSONObject extraInfo;

    public ApiError(String message, int messageCode, String extMessage, String value, JSONObject extraInfo) {
        this.message = message;
        this.messageCode = messageCode;
        this.extMessage = extMessage;
        this.value = value;
        this.extraInfo = extraInfo;
    }

    public String getMessage() {
        return message;
    }

    public int getMessageCode() {
        return messageCode;
    }

    public String getExtMessage() {
        return extMessage;
    }

    public String getValue() {
        return value;
    }

    public JSONObject getExtraInfo() {
        return extraInfo;
    }

    /**
     * error must be non-null. The output keys differ from the reply's keys ("msgCode" becomes
     * "messageCode", "extMsg" becomes "extMessage"). extraInfo is stored as a string, or "NULL"
     * when absent, and a JSONException yields "".
     */
    public static String toJsonString(ApiError error) {
        String result = "";
        try {
            JSONObject json = new JSONObject();
            json.put("message", error.getMessage());
            json.put("messageCode", error.getMessageCode());
            json.put("extMessage", error.getExtMessage());
            json.put("value", error.getValue());
            json.put("extraInfo", error.getExtraInfo() != null ? error.getExtraInfo().toString() : "NULL");
            result = json.toString(3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

}
