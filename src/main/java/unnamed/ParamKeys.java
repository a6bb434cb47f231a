/*
 * String constants for parameter names, grouped into plain names and names that start with the
 * x-tw- prefix.
 */
package unnamed;

public class ParamKeys {

    /*
    * params key not start with 'x-tw-***'
    */
    public static final String APP_KEY = "appKey";
    public static final String APP_TOKEN = "appToken";
    public static final String HIDE_HEADER_BAR = "hideHeaderBar";

    /*
    * params key start with 'x-tw-***'
    */
    public static final String X_TW_APP_KEY = "x-tw-appKey";
    public static final String X_TW_APP_TOKEN = "x-tw-appToken";
}
