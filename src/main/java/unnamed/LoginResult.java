package unnamed;

import org.json.JSONObject;

/**
 * Holds the result of a login attempt.
 * Contains a boolean success flag, a raw JSON response, and a session object.
 */
public final class LoginResult {

    /**
     * Set only in the constructor and never changed afterwards.
     */
    private boolean success;
    private JSONObject response;
    private Session session;

    /**
     * Arguments are stored as given, without null checks.
     */
    public LoginResult(boolean success, JSONObject response, Session session) {
        this.success = success;
        this.response = response;
        this.session = session;
    }

    public boolean isSuccess() {
        return success;
    }

    public JSONObject getResponse() {
        return response;
    }

    public Session getSession() {
        return session;
    }
}
