// Stand-in for Google Play Services' availability check. There are no Play Services here, so it
// answers SERVICE_MISSING (not user-resolvable) unless a test sets another status.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();
    private static int status = ConnectionResult.SERVICE_MISSING;

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** For tests only: the status that isGooglePlayServicesAvailable answers. */
    public static void setStatus(int newStatus) {
        status = newStatus;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return status;
    }

    /**
     * Always false here; Play Services reports SERVICE_MISSING as user-resolvable.
     */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (" + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
