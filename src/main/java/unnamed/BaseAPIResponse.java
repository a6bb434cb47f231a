package unnamed;

/**
 * The name the Kotlin screens give an API answer; {@link HttpResponse} is the one the client
 * returns.
 */
public interface BaseAPIResponse extends ApiResponse {
}
