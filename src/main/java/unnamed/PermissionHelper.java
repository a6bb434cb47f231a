/*
 * Groups Android runtime permissions by feature, checks whether they are granted and asks for the
 * missing ones. The requestPermissions overloads return at once whether everything is already
 * granted. When something is missing and showExplanation is true, they show a dialog listing the
 * missing permissions with any rationale texts, and only its OK button starts the system request.
 * The outcome of that request comes back through the activity's or fragment's
 * onRequestPermissionsResult with the given requestCode, not through the return value.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import java.util.ArrayList;
import com.allara.teamwork.R;

/**
 * Stateless static helpers; every method takes the Context, Activity or Fragment it needs.
 */
public class PermissionHelper {

    public static ArrayList<String> getPhoneAndStoragePermissions() {
        ArrayList<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        // READ_EXTERNAL_STORAGE is added only when DeviceInfo reports SDK level Jelly Bean (16) or
        // higher, so older devices get a two-entry list.
        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissions;
    }

    /**
     * Each getter returns a new mutable list, so callers may change it without affecting later
     * calls.
     */
    public static ArrayList<String> getAudioPermissions() {
        ArrayList<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.RECORD_AUDIO);
        return permissions;
    }

    /**
     * Both contact permissions together; their rationales collapse to one text in the dialog.
     */
    public static ArrayList<String> getContactsPermissions() {
        ArrayList<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.READ_CONTACTS);
        permissions.add(Manifest.permission.WRITE_CONTACTS);
        return permissions;
    }

    public static ArrayList<String> getCameraPermissions() {
        ArrayList<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.CAMERA);
        return permissions;
    }

    /**
     * True for an empty list; stops at the first permission that is not granted.
     */
    public static boolean hasPermissions(final Context context, ArrayList<String> permissions) {
        boolean hasAllPermission = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                hasAllPermission = false;
                break;
            }
        }
        return hasAllPermission;
    }

    /**
     * Make sure the user has given us all the permissions we need.
     */
    public static boolean requestPermissions(final Activity activity, ArrayList<String> permissions, final int requestCode, boolean showExplanation) {
        // Starts false so a null activity reports not granted without checking anything.
        boolean hasAllPermissions = false;
        if (activity != null) {
            hasAllPermissions = true;
            final ArrayList<String> deniedPermissions = new ArrayList<String>();
            for (String permission : permissions) {
                // Collects every missing permission, not only the first, so the dialog and the
                // system request cover them all.
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permission);
                }
            }
            if (deniedPermissions.size() > 0) {
                hasAllPermissions = false;
                // With showExplanation false nothing is requested; the caller only learns that
                // permissions are missing.
                if (showExplanation) {
                    String message = activity.getString(R.string.text_no_following_permissions) + "\n";
                    ArrayList<String> permissionsRationales = new ArrayList<String>();
                    for (String permission : deniedPermissions) {
                        // The message lists the raw permission strings, such as
                        // android.permission.CAMERA, one bullet each.
                        message += "• " + permission + "\n";
                        // A rationale is added only when the system says one should be shown,
                        // which happens after the user has denied that permission before.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                            String permissionRationale = getPermissionRationale(activity, permission);
                            // Duplicates are skipped, so denying both storage permissions gives
                            // their shared text once; permissions without a mapped rationale, such
                            // as CAMERA, return null and are left out.
                            if (!TextUtils.isEmpty(permissionRationale) && !permissionsRationales.contains(permissionRationale)) {
                                permissionsRationales.add(permissionRationale);
                            }
                        }
                    }
                    if (permissionsRationales.size() > 0) {
                        message += "\n" + activity.getString(R.string.text_permission_explanation) + "\n";
                        for (String rationale : permissionsRationales) {
                            message += "• " + rationale + "\n";
                        }
                    }
                    // The method returns false right after showing the dialog; it does not wait
                    // for the user's choice.
                    new AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.text_permissions_denied))
                            .setMessage(message)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Asks only for the denied subset, captured when the dialog
                                    // was built, not for the full list passed in.
                                    ActivityCompat.requestPermissions(activity, deniedPermissions.toArray(new String[deniedPermissions.size()]), requestCode);
                                }
                            })
                            .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                                // Cancel just closes the dialog; no request is made and no
                                // callback follows.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }
            }
        }
        // True only if the activity is non-null and every permission was already granted at call
        // time.
        return hasAllPermissions;
    }

    /**
     * Same flow as the Activity overload but for a support Fragment. The fragment must be
     * attached, with both activity and context present, or the method returns false without
     * checking anything. The rationale check and the final request go through the fragment, so the
     * result is delivered to the fragment.
     */
    public static boolean requestPermissions(final Fragment fragment, ArrayList<String> permissions, final int requestCode, boolean showExplanation) {
        boolean hasAllPermissions = false;
        if (fragment != null && fragment.getActivity() != null && fragment.getContext() != null) {
            hasAllPermissions = true;
            final ArrayList<String> deniedPermissions = new ArrayList<String>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(fragment.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permission);
                }
            }
            if (deniedPermissions.size() > 0) {
                hasAllPermissions = false;
                if (showExplanation) {
                    String message = fragment.getString(R.string.text_no_following_permissions) + "\n";
                    ArrayList<String> permissionsRationales = new ArrayList<String>();
                    for (String permission : deniedPermissions) {
                        message += "• " + permission + "\n";
                        if (fragment.shouldShowRequestPermissionRationale(permission)) {
                            String permissionRationale = getPermissionRationale(fragment.getContext(), permission);
                            if (!TextUtils.isEmpty(permissionRationale) && !permissionsRationales.contains(permissionRationale)) {
                                permissionsRationales.add(permissionRationale);
                            }
                        }
                    }
                    if (permissionsRationales.size() > 0) {
                        message += "\n" + fragment.getString(R.string.text_permission_explanation) + "\n";
                        for (String rationale : permissionsRationales) {
                            message += "• " + rationale + "\n";
                        }
                    }
                    new AlertDialog.Builder(fragment.getContext())
                            .setTitle(fragment.getString(R.string.text_permissions_denied))
                            .setMessage(message)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    fragment.requestPermissions(deniedPermissions.toArray(new String[deniedPermissions.size()]), requestCode);
                                }
                            })
                            .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }
            }
        }
        return hasAllPermissions;
    }

    /**
     * Maps a permission to its explanation string; both storage permissions share one text and
     * both contact permissions share another, and any other permission, including CAMERA, gives
     * null.
     */
    private static String getPermissionRationale(Context context, String permission) {
        String permissionsRationale = null;
        switch (permission) {
            case Manifest.permission.READ_PHONE_STATE:
                permissionsRationale = context.getString(R.string.text_permission_read_phone_state);
                break;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                permissionsRationale = context.getString(R.string.text_permission_explanation_external_storage);
                break;
            case Manifest.permission.RECORD_AUDIO:
                permissionsRationale = context.getString(R.string.text_permission_explanation_audio);
                break;
            case Manifest.permission.READ_CONTACTS:
            case Manifest.permission.WRITE_CONTACTS:
                permissionsRationale = context.getString(R.string.text_permission_explanation_contacts);
                break;
        }
        return permissionsRationale;
    }

    // True unless the system download manager is disabled
    public static boolean isDownloadsEnabled(Context context) {
        // Checks the enabled state of the system downloads provider package; the default and
        // enabled states both count as enabled.
        int enabledSetting = context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        return !((enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
                || (enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER)
                || (enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED));
    }
}
