/*
 * Accessors for one API answer: a success flag, a timestamp, the data object and an error.
 */
package unnamed;

import org.json.JSONObject;

/**
 * The name some callers give an API answer; {@link HttpResponse} is the one the client returns.
 */
public interface ApiResponse {
    boolean isSuccess();

    long getTimestamp();

    JSONObject getData();

    ApiError getError();
}
