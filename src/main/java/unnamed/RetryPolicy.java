/*
 * Holds a fixed retry count and back-off delay in milliseconds. A subclass constructor sets them
 * once, and they are read only through the getters.
 */
package unnamed;

/**
 * How many login attempts LoginClient makes, and how long it waits after a failed one.
 */
public abstract class RetryPolicy {
    private final int maxRetries;
    private final long backoffMs;

    protected RetryPolicy(int maxRetries, long backoffMs) {
        this.maxRetries = maxRetries;
        this.backoffMs = backoffMs;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public long getBackoffMs() {
        return backoffMs;
    }
}
