/*
 * Keeps username and password both as fields, for the getters, and as parameters of the inherited
 * credential, which LoginRequest copies into its post.
 */
package unnamed;

/**
 * A username and password login; both are sent as form parameters.
 */
public class LoginCredential extends AuthCredential {
    private String username;
    private String password;

    public LoginCredential(String username, String password) {
        this.username = username;
        this.password = password;
        addParam("username", username);
        addParam("password", password);
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
