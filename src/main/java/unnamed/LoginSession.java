/*
 * Presents an ApiError as a Session, either by copying the five fields of an existing error or
 * from the same five values given directly.
 */
package unnamed;

import org.json.JSONObject;

public class LoginSession extends ApiError implements Session {
    public LoginSession(ApiError error) {
        super(error.getMessage(), error.getMessageCode(), error.getExtMessage(), error.getValue(), error.getExtraInfo());
    }

    public LoginSession(String message, int messageCode, String extMessage, String value, JSONObject extraInfo) {
        super(message, messageCode, extMessage, value, extraInfo);
    }
}
