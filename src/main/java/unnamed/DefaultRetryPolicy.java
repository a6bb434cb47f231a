package unnamed;

/**
 * Default retry configuration: 1 attempt with 2-second backoff.
 */
public class DefaultRetryPolicy extends RetryPolicy {
    /**
     * With a single attempt login() never retries; the backoff only delays a failed return.
     */
    private static final int DEFAULT_MAX_RETRIES = 1;
    private static final long DEFAULT_BACKOFF_MS = 2000;

    public DefaultRetryPolicy() {
        super(DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MS);
    }
}
