/*
 * LoginRequest implements it by posting the credential to its URL.
 */
package unnamed;

/**
 * One login attempt for LoginClient: sends the credential and returns the result, or null when
 * there was no answer.
 */
public interface LoginExecutor {
    LoginResult execute(AuthCredential credential);
}
