/*
 * A string map of login parameters: addParam and putParam both just put, so a repeated key keeps
 * its last value, and getExtra gives null for a missing key.
 */
package unnamed;

import java.util.HashMap;

/**
 * The form parameters of one login request (api/login): the credential's own fields plus what the
 * caller adds (comID, getAuthToken, autoLogin, accounts).
 */
public class AuthCredential extends HashMap<String, String> {

    public void addParam(String key, String value) {
        put(key, value);
    }

    public void putParam(String key, String value) {
        put(key, value);
    }

    public String getExtra(String key) {
        return get(key);
    }
}
