/*
 * Pairs a stored UserData with its SessionInfo in one mutable holder; SessionStore.loadAccounts
 * reads maps of these, and restoreSession turns each one into an Account.
 */
package unnamed;

public class AccountEntry {
    private UserData user;
    private SessionInfo session;

    public AccountEntry(UserData user, SessionInfo session) {
        this.user = user;
        this.session = session;
    }

    public SessionInfo getSession() {
        return session;
    }

    public void setSession(SessionInfo session) {
        this.session = session;
    }

    public UserData getUser() {
        return user;
    }

    public void setUser(UserData user) {
        this.user = user;
    }
}
