package unnamed;

/**
 * Represents token-based authentication using a pre-issued token.
 * The token is sent as an "authToken" parameter during login.
 */
public class TokenLoginRequest extends AuthCredential {
    private String token;

    public TokenLoginRequest(String token) {
        this.token = token;
        // The token is added as a parameter once, at construction, and is passed on as given.
        this.addParam("authToken", token);
    }

    public String getToken() {
        return token;
    }
}
