package unnamed;

/**
 * LoginClient provides retry-based login orchestration.
 *
 * Pattern: Retry with a fixed backoff
 *
 * Flow:
 *   1. Attempt login via LoginExecutor
 *   2. If success -> return immediately
 *   3. If failure -> wait, retry up to maxRetries attempts in total
 *   4. If all retries fail -> return last failed result
 */
public class LoginClient {

    /**
     * Performs login with custom retry policy.
     *
     * @param authCredential credentials for authentication
     * @param loginExecutor  strategy that executes the actual login attempt
     * @param retryPolicy    controls retry count and backoff timing
     * @return LoginResult with success/failure and session details
     */
    public static LoginResult loginWithRetry(AuthCredential authCredential,
                                             LoginExecutor loginExecutor,
                                             RetryPolicy retryPolicy) {
        assert authCredential != null;
        assert loginExecutor != null;
        assert retryPolicy != null;

        int maxRetries = retryPolicy.getMaxRetries();
        long backoffMs = retryPolicy.getBackoffMs();
        LoginResult response = null;

        // maxRetries is the total number of attempts. Zero or less runs none, and the method
        // returns null.
        for (int i = 0; i < maxRetries; i++) {
            Logger.info("TeamworkLoginClient", "Login try: " + i);
            response = loginExecutor.execute(authCredential);
            // A null result counts as a failure.
            if (response != null && response.isSuccess()) {
                Logger.info("TeamworkLoginClient", "Login Success");
                break;
            } else {
                Logger.error("TeamworkLoginClient", "Login Fail. Retry: " + (i + 1) + "/" + maxRetries + " BackOff: " + backoffMs);
            }
            // The wait runs after every failed attempt, including the last, so a final failure
            // returns only after one more backoff.
            try {
                Thread.sleep(backoffMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (i + 1 >= maxRetries) {
                Logger.error("TeamworkLoginClient", "Login Fail. Abort Retry.");
            }
        }
        // This is the last attempt's result, which may be a failure or null.
        return response;
    }

    /**
     * Convenience wrapper using DefaultRetryPolicy (1 attempt, 2000ms backoff).
     */
    public static LoginResult login(AuthCredential authCredential,
                                    LoginExecutor loginExecutor) {
        return loginWithRetry(authCredential, loginExecutor, new DefaultRetryPolicy());
    }

}
