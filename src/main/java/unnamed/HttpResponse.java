/*
 * Holds one API call's outcome exactly as given to the constructor; nothing is parsed or checked
 * here.
 */
package unnamed;

import org.json.JSONObject;

/**
 * The answer of one API call (ApiClient): whether it succeeded, the server's timestamp, the whole
 * JSON body and the error object the body carried. Callers that name it ApiResponse or
 * BaseAPIResponse get the same object.
 */
public class HttpResponse implements BaseAPIResponse {
    private boolean success;
    private long timestamp;
    private JSONObject data;
    private ApiError error;

    /**
     * The fields are set only here; there are no setters.
     */
    public HttpResponse(boolean success, long timestamp, JSONObject data, ApiError error) {
        this.success = success;
        this.timestamp = timestamp;
        this.data = data;
        this.error = error;
    }

    public boolean isSuccess() {
        return success;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public JSONObject getData() {
        return data;
    }

    public ApiError getError() {
        return error;
    }

    /** The error as BaseActivity and the profile screens name it; null when the call succeeded. */
    public ApiError getErrorCode() {
        // This is the same field getError returns, so it is null after success only when the
        // constructor got null.
        return error;
    }
}
