/*
 * Both static methods, build and resolve, return the inherited buildUrl result for an endpoint
 * without changing it.
 */
package unnamed;

/**
 * The API paths under the name some screens use: the same base URL and paths as
 * {@link ApiEndpoints}.
 */
public class ApiUrls extends ApiEndpoints {

    public static String build(String endpoint) {
        return buildUrl(endpoint);
    }

    public static String resolve(String endpoint) {
        return buildUrl(endpoint);
    }
}
