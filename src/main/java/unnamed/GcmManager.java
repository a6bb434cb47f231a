/*
 * Checks whether Google Play Services is available and keeps the last result in a static field.
 * getStatus therefore returns null until checkPlayServices has run once.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

/**
 * Tracks the availability of Google Play Services
 */
public class GcmManager {

    /**
     * Shared by all callers and overwritten by every check.
     */
    private static GcmStatus status;

    public static GcmStatus checkPlayServices(Context context) {
        com.google.android.gms.common.GoogleApiAvailability apiAvailability = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            // Failures the user can resolve count as Disabled; all other failures count as
            // Unsupport.
            if (apiAvailability.isUserResolvableError(resultCode)) {
                status = GcmStatus.Disabled;
                Logger.error("GCMManager", "Google Play Service is disabled.");
            }
            else {
                status = GcmStatus.Unsupport;
                Logger.error("GCMManager", "Google Play Service is not supported");
            }
        }
        else {
            status = GcmStatus.Enabled;
        }

        return status;
    }

    public static GcmStatus getStatus() {
        return status;
    }

    public static enum GcmStatus {
        Enabled,
        Disabled,
        Unsupport
    }

}
