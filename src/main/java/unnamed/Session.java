package unnamed;

/**
 * What a login result carries: the new session (AccountInfo) on success, the server's error
 * (LoginSession, an ApiError) on failure.
 */
public interface Session {
}
