/*
 * Holds a fixed integer resource identifier for the app name string.
 */
package unnamed;

public final class AppResources {
    public static final class Strings {
        public static final int app_name = 2131231440;
    }
}
