/*
 * Static helpers that read device and package facts whenever they are asked. Only the device UUID
 * is stored, in the app's private preferences.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.UUID;

/**
 * Facts about this device and install: app version, SDK level, network, Play Services, and the
 * device UUID (made once per install and kept in the "DeviceInfo" preferences; the servers know
 * the device by it, and the local data key is derived from it).
 */
public class DeviceInfo {

    private static final String PREFS_NAME = "DeviceInfo";
    private static final String PREF_DEVICE_UUID = "DEVICE_UUID";

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // A failed package lookup gives version code 0 and an empty name instead of throwing.
        return info != null ? info.versionCode : 0;
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionName : "";
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Being synchronized stops two first calls in this process from creating and storing two
     * different UUIDs. commit writes before returning. Using the application context means the
     * same preferences file is read whatever context is passed.
     */
    public static synchronized String getDeviceUuid(Context context) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uuid = sp.getString(PREF_DEVICE_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString(PREF_DEVICE_UUID, uuid).commit();
        }
        return uuid;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // No ConnectivityManager, no active network, or an active network that is not connected
        // all count as offline.
        return info != null && info.isConnected();
    }

    public static boolean isPlayServicesAvailable(Context context) {
        return GcmManager.checkPlayServices(context) == GcmManager.GcmStatus.Enabled;
    }

    /**
     * Compares dotted version names number by number: "3.0.0" against "3.1" is newer, "3.1"
     * against "3.1.0" is not. A missing latest version is never newer.
     */
    public static boolean isVersionNewer(String current, String latest) {
        if (latest == null || latest.trim().isEmpty()) {
            return false;
        }
        // A null current version gives no parts, so every position compares as 0 and any latest
        // version with a non-zero part counts as newer.
        String[] a = current != null ? current.trim().split("\\.") : new String[0];
        String[] b = latest.trim().split("\\.");
        // Missing parts count as 0, which is why "3.1" equals "3.1.0". The first part that differs
        // decides: "3.9" against "3.10" compares 9 with 10, so it is newer.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parsePart(a[i]) : 0;
            int y = i < b.length ? parsePart(b[i]) : 0;
            if (x != y) {
                return y > x;
            }
        }
        return false;
    }

    private static int parsePart(String part) {
        // Keeps only the leading digits: "2beta" gives 2, while "rc1" and "" give 0.
        String digits = part.replaceAll("[^0-9].*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
