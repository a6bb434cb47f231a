/*
 * Holds an old-format session record as read from storage, with its fields exposed only through
 * getters for the conversion to the current account model.
 */
package unnamed;

import java.util.ArrayList;

/**
 * A session as versions before 160 stored it (CURRENT_SESSION_INFO, and inside AccountEntry in
 * ACCOUNTS_LIST). SessionStore reads it once and converts it to AccountInfo.
 */
public class SessionInfo {
    /**
     * No constructor or setter here assigns these fields. Each getter returns what filled the
     * object when it was read, or else null, 0 or false.
     */
    private int tbId;
    private String appKey;
    private String comId;
    private AccountToken accountToken;
    private String username;
    private String password;
    private String authToken;
    private String host;
    private boolean sslEnabled;
    private ArrayList<Segment> connectionList;

    public int getTbId() {
        return tbId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getComId() {
        return comId;
    }

    public AccountToken getAccountToken() {
        return accountToken;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getHost() {
        return host;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public ArrayList<Segment> getConnectionList() {
        return connectionList;
    }
}
