/*
 * Adds the default locale's name, in Locale.toString form such as en_US, to the inherited device
 * facts.
 */
package unnamed;

import java.util.Locale;

/**
 * The device facts of {@link DeviceInfo} under the name the connection layer uses.
 */
public class DeviceIdProvider extends DeviceInfo {

    public static String getLocaleName() {
        return Locale.getDefault().toString();
    }
}
