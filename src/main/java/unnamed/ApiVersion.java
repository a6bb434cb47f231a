/*
 * Holds the API version as one public string constant.
 */
package unnamed;

public class ApiVersion {

    public static final String VERSION = "1";

}
