/*
 * Pairs a user with its session data for Gson under the JSON names user and accountInfo; the user
 * can be replaced after creation, but the session is set only at construction.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

/**
 * One stored account: the signed-in user with its session (AccountInfo). SessionPreferences
 * keeps them by tbId in ACCOUNTS_LIST; screens pass one as JSON in EXTRA_TB_ACCOUNT.
 */
public class Account {
    @SerializedName("user")
    private User user;

    @SerializedName("accountInfo")
    private AccountInfo accountInfo;

    public Account(User user, AccountInfo accountInfo) {
        this.user = user;
        this.accountInfo = accountInfo;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }
}
