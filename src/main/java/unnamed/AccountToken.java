/*
 * Holds an account id and a token string with an enabled flag and an epoch-millisecond timestamp;
 * the token counts as expired once it is disabled or more than a day has passed since that
 * timestamp.
 */
package unnamed;

import java.util.Date;

public class AccountToken {
    private static final long ONE_DAY_MILLIS = 1000 * 60 * 60 * 24L;
    private int accountId;
    private String token;
    /**
     * The constructor leaves this at 0, so a new token is expired until setTimestamp or
     * updateToken sets a recent time.
     */
    private long timestamp;
    private boolean enabled;

    public AccountToken(int accountId, String token) {
        this.accountId = accountId;
        this.token = token;
        this.enabled = true;
    }

    public int getAccountId() {
        return accountId;
    }

    public String getToken() {
        return token;
    }

    /**
     * For example, a timestamp set 25 hours ago exceeds the 86,400,000 ms limit and returns true,
     * while exactly one day does not.
     */
    public boolean isExpired() {
        if (!isEnabled()) {
            return true;
        }
        Date date = new Date();
        long now = date.getTime();
        long duration = now - timestamp;
        return duration > ONE_DAY_MILLIS;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void updateToken(String token, long timestamp) {
        this.token = token;
        this.timestamp = timestamp;
    }
}
