/*
 * Turns requests from the rest of the app into Android Intents and launches them, both for outside
 * apps (browser, dialer, mail, maps, store, system settings, camera, system pickers) and for the
 * app's own screens (chat, details, web views, album picker, search, forward, preview, video
 * editor, scanner). Many helpers take an Object target that must be a BaseActivity or a
 * BaseFragment. They cast it and call that object's own startActivity or startActivityForResult,
 * so any result returns to whichever one launched it. getContext turns the same target into a
 * Context for resources and toasts. Outside launches guard against a missing handler, either by
 * checking resolveActivity first or by catching the launch exception, and fall back to a second
 * intent or a short toast. The chat and details openers first load the group or contact in an
 * AsyncTask, check access, and pass it on serialized to JSON; the class itself keeps no state
 * between calls.
 */
package unnamed;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.BaseFragment;
import com.allara.teamwork.ui.chat.ChatActivity;
import com.allara.teamwork.ui.chat.ForwardActivity;
import com.allara.teamwork.ui.contact.ContactDetailActivity;
import com.allara.teamwork.ui.group.GroupDetailActivity;
import com.allara.teamwork.ui.messagelibrary.MessageLibraryActivity;
import com.allara.teamwork.ui.module.blast.BlastV1WebViewActivity;
import com.allara.teamwork.ui.module.blast2.HABWebViewActivity;
import com.allara.teamwork.ui.multimedia.AlbumPickerActivity;
import com.allara.teamwork.ui.multimedia.ImagePreviewActivity;
import com.allara.teamwork.ui.multimedia.MultimediaItem;
import com.allara.teamwork.ui.multimedia.VideoEditorActivity;
import com.allara.teamwork.ui.profile.ProfileActivity;
import com.allara.teamwork.ui.qrcode.BarcodeCaptureActivity;
import com.allara.teamwork.ui.recent.search.SearchActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import com.google.android.gms.location.places.ui.PlacePicker;

public class UrlOpener {

    /**
     * Log tag that both web view openers pass to AppLog.debug; its text differs from the class
     * name, so search logs for this string rather than the class name.
     */
    public static final String TAG = "CommonIntent";

    /**
     * Hands the URL to whatever app handles ACTION_VIEW for its scheme, with no chooser;
     * startMapIntent also uses it as the fallback when the pinned maps app is not installed.
     */
    public static void openUrl(Context context, String url) {
        Intent commonIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        // resolveActivity returns null when no installed app matches, and checking first avoids
        // the ActivityNotFoundException that startActivity would throw, so the user sees the toast
        // instead of a crash.
        if (commonIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(commonIntent);
        } else {
            Toast.makeText(context, context.getString(R.string.error_no_compatible_app), Toast.LENGTH_SHORT).show();
        }
    }

    public static void dialPhone(Context context, String phone) {
        // Uri.fromParts encodes the number as the scheme-specific part, so characters such as '#'
        // stay part of the number instead of being read as a fragment; ACTION_DIAL only fills in
        // the dialer and places no call.
        Intent commonIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));

        if (commonIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(commonIntent);
        } else {
            Toast.makeText(context, context.getString(R.string.error_no_compatible_app), Toast.LENGTH_SHORT).show();
        }
    }

    public static void sendEmail(Context context, String email, String subject, String extraText) {
        // SENDTO with a mailto URI narrows the matching apps to ones that handle mail addresses,
        // unlike ACTION_SEND, which any share target could accept.
        Intent commonIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));

        // Resolution is checked on the bare intent; the subject and body extras added afterwards
        // do not change which apps match.
        if (commonIntent.resolveActivity(context.getPackageManager()) != null) {
            // Null or empty subject and text are left out rather than sent as empty extras, so the
            // mail app starts with blank fields.
            if (!TextUtils.isEmpty(subject)) {
                commonIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            if (!TextUtils.isEmpty(extraText)) {
                commonIntent.putExtra(Intent.EXTRA_TEXT, extraText);
            }

            // The chooser makes the system ask every time instead of using a remembered default
            // app; its title comes from the send_mail string.
            context.startActivity(Intent.createChooser(commonIntent, context.getString(R.string.send_mail)));
        } else {
            Toast.makeText(context, context.getString(R.string.error_no_compatible_app), Toast.LENGTH_SHORT).show();
        }
    }

    public static void openFolder(Context context, String url) {
        Uri file = Uri.parse(url);
        Intent commonIntent = new Intent(Intent.ACTION_VIEW);
        // "resource/folder" is not a standard MIME type, so only apps that declare it in an intent
        // filter match; with none installed the toast is shown.
        commonIntent.setDataAndType(file, "resource/folder");

        if (commonIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(commonIntent);
        } else {
            Toast.makeText(context, context.getString(R.string.error_no_compatible_app), Toast.LENGTH_SHORT).show();
        }
    }

    public static void showLocation(Object target, float latitude, float longitude) {
        // The float values are joined into a q=loc: query of latitude then longitude, e.g. 1.5 and
        // 2.25 give q=loc:1.5,2.25, and the resulting web URL is handed to startMapIntent.
        Uri geoUri = Uri.parse("http://maps.google.com/maps?q=loc:" + latitude + ","
                + longitude);
        startMapIntent(target, geoUri);
    }

    public static void showAddress(Object target, String address) {
        // A geo URI centred on 0,0 with a q= search; the address string is appended as given, so
        // its spaces and punctuation reach Uri.parse unchanged.
        Uri geoUri = Uri.parse("geo:0,0?q=" + address);
        startMapIntent(target, geoUri);
    }

    public static void showRoute(Object target, float latitude, float longitude) {
        // daddr supplies only a destination point built from the two floats; no start address is
        // put in the URL.
        Uri geoUri = Uri.parse("http://maps.google.com/maps?daddr="
                + latitude + "," + longitude);
        startMapIntent(target, geoUri);
    }

    /**
     * Shared by the three map helpers. Only BaseActivity or BaseFragment targets do anything; null
     * and any other type return silently with no toast, since getContext would have no Context to
     * build one from.
     */
    private static void startMapIntent(Object context, Uri uri) {
        if (context != null) {
            if (context instanceof BaseActivity || context instanceof BaseFragment) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // Naming the component sends the intent straight to the maps app's own
                    // activity instead of letting the system pick a handler; when that app is
                    // absent, resolveActivity returns null and the else branch runs.
                    intent.setClassName("com.google.android.apps.maps",
                            "com.google.android.maps.MapsActivity");

                    if (intent.resolveActivity(getContext(context).getPackageManager()) != null) {
                        if (context instanceof BaseActivity) {
                            ((BaseActivity) context).startActivity(intent);
                        } else {
                            ((BaseFragment) context).startActivity(intent);
                        }
                    } else {
                        // The fallback drops the pinned component and retries the same URI string
                        // through openUrl, so a browser (for the http forms) or any geo handler
                        // (for showAddress) can open it; openUrl shows its own toast when nothing
                        // matches.
                        openUrl(getContext(context), uri.toString());
                    }
                } catch (Exception e) {
                    // Any exception from building, resolving or starting the intent ends here,
                    // with the same toast text openUrl uses.
                    Toast.makeText(getContext(context),
                            getContext(context).getString(R.string.error_no_compatible_app),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public static void openStore(Context context, String url) {
        // The URL is tried exactly as given first; the fallback below only changes URLs that
        // contain the market details prefix.
        Intent commonIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        if (commonIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(commonIntent);
        } else {
            String alternativeUrl = url.replace("market://details?id=",
                    "https://play.google.com/store/apps/details?id=");
            Intent alternativeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(alternativeUrl));

            if (alternativeIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(alternativeIntent);
            } else {
                Toast.makeText(context, context.getString(R.string.error_no_compatible_app), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Open wifi settings
    public static void openWifiSettings(Context context) {
        // No resolve check here; when no settings screen handles the action, startActivity throws
        // ActivityNotFoundException and the catch turns it into the toast.
        try {
            Intent settingWifi = new Intent(Settings.ACTION_WIFI_SETTINGS);
            context.startActivity(settingWifi);
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.error_no_compatible_app), Toast.LENGTH_SHORT).show();
        }
    }

    // Open change password settings
    public static void openPasswordSettings(Context context) {
        try {
            // ACTION_SET_NEW_PASSWORD opens the system flow for setting a new screen lock; if that
            // cannot launch, the toast is shown.
            Intent settingPassword = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
            context.startActivity(settingPassword);
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.error_no_compatible_app), Toast.LENGTH_SHORT).show();
        }
    }

    // Open security settings
    public static void openSecuritySettings(Context context) {
        try {
            Intent settingSecurity = new Intent(Settings.ACTION_SECURITY_SETTINGS);
            context.startActivity(settingSecurity);
        } catch (Exception e) {
            // Falls back to the top-level settings screen when the security screen cannot be
            // launched, and shows the toast only when that launch fails as well.
            try {
                Intent settings = new Intent(Settings.ACTION_SETTINGS);
                context.startActivity(settings);
            } catch (Exception e1) {
                Toast.makeText(context, context.getString(R.string.error_no_compatible_app), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Open applications settings
    public static void openDownloadsSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package: URI selects the app details page for the downloads provider package
            // rather than for this app.
            intent.setData(Uri.parse("package:" + "com.android.providers.downloads"));
            context.startActivity(intent);
        } catch (Exception e) {
            try {
                // Fallback is the system list of installed applications, from which the user can
                // reach the same package by hand.
                Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                context.startActivity(intent);
            } catch (Exception e1) {
                Toast.makeText(context, context.getString(R.string.error_no_compatible_app), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Open image picker
    public static void pickImage(Object target, File outputFile, int requestCode) {
        // Nested guards: a null target or a target of any type other than BaseActivity or
        // BaseFragment does nothing.
        if (target != null) {
            if (target instanceof BaseActivity || target instanceof BaseFragment) {
                try {
                    if (target instanceof BaseActivity) {
                        ((BaseActivity) target).startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*")
                                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFile)), requestCode);
                    } else {
                        ((BaseFragment) target).startActivityForResult(
                                new Intent(Intent.ACTION_PICK).setType("image/*")
                                        .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFile)), requestCode);
                    }
                } catch (Exception e) {
                    // A failure to start, such as no app handling the pick, shows a long
                    // unable-to-open toast.
                    Toast.makeText(getContext(target),
                            getContext(target).getString(R.string.error_unable_to_open),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public static void captureImage(Object target, File outputFile, int requestCode) {
        if (target != null) {
            if (target instanceof BaseActivity || target instanceof BaseFragment) {
                try {
                    // Passes the current time to SessionPreferences.setLastActiveTime just before
                    // control leaves for the camera app.
                    SessionPreferences.setLastActiveTime(getContext(target).getApplicationContext(), new Date().getTime());
                    Intent intent;
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // The authority is the application package name plus ".provider" and must
                        // match a FileProvider declared in the manifest. outputFile must lie under
                        // one of its configured paths, or getUriForFile throws
                        // IllegalArgumentException and the catch shows the toast.
                        Uri selectedImage = FileProvider.getUriForFile(getContext(target).getApplicationContext(),
                                getContext(target).getApplicationContext().getPackageName() + ".provider", outputFile);
                        // The grant flags let the camera app write the photo through the content
                        // URI; setFlags replaces any flags already on the intent.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, selectedImage);
                    } else {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFile));
                    }

                    // When the camera finishes, the target's onActivityResult receives
                    // requestCode, and the image is in outputFile, not in the result data.
                    if (target instanceof BaseActivity) {
                        ((BaseActivity) target).startActivityForResult(intent, requestCode);
                    } else {
                        ((BaseFragment) target).startActivityForResult(intent, requestCode);
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(target),
                            getContext(target).getString(R.string.error_unable_to_open),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public static void captureVideo(Object target, File outputFile, int requestCode) {
        // There is no separate null check as in captureImage, but instanceof is false for null, so
        // a null target is ignored the same way.
        if (target instanceof BaseActivity || target instanceof BaseFragment) {
            try {
                // Same last-active stamp as captureImage, taken before the recorder app opens.
                SessionPreferences.setLastActiveTime(getContext(target).getApplicationContext(), new Date().getTime());
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Same FileProvider authority and path rule as captureImage; outputFile's
                    // directory must be covered by the provider's configured paths.
                    Uri selectedVideo = FileProvider.getUriForFile(getContext(target).getApplicationContext(),
                            getContext(target).getApplicationContext().getPackageName() + ".provider", outputFile);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, selectedVideo);
                } else {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFile));
                }

                if (target instanceof BaseActivity) {
                    ((BaseActivity) target).startActivityForResult(intent, requestCode);
                } else {
                    ((BaseFragment) target).startActivityForResult(intent, requestCode);
                }
            } catch (Exception e) {
                Toast.makeText(getContext(target),
                        getContext(target).getString(R.string.error_unable_to_open),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void openMediaPicker(Object target, int requestCode) {
        if (target instanceof BaseActivity || target instanceof BaseFragment) {
            // The intent comes from PlacePicker.IntentBuilder. Its build needs an Activity and can
            // throw when Google Play services is missing or out of date, which the catch turns
            // into the toast.
            PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
            try {
                if (target instanceof BaseActivity) {
                    ((BaseActivity) target).startActivityForResult(builder.build((BaseActivity) target), requestCode);
                } else {
                    // A fragment passes its host activity to build but starts the intent itself,
                    // so the result is delivered to the fragment.
                    BaseFragment fragment = (BaseFragment) target;
                    fragment.startActivityForResult(builder.build(fragment.getActivity()), requestCode);
                }
            } catch (Exception e) {
                Toast.makeText(getContext(target),
                        getContext(target).getString(R.string.error_unable_to_open),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void pickContact(Object target, int requestCode) {
        if (target instanceof BaseActivity || target instanceof BaseFragment) {
            try {
                if (target instanceof BaseActivity) {
                    BaseActivity activity = (BaseActivity) target;
                    // Picking from the contacts content URI returns the chosen contact's URI as
                    // the data of the result intent.
                    activity.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), requestCode);
                } else {
                    BaseFragment fragment = (BaseFragment) target;
                    fragment.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), requestCode);
                }
            } catch (Exception e) {
                Toast.makeText(getContext(target),
                        getContext(target).getString(R.string.error_unable_to_open),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void pickFile(Object target, int requestCode) {
        if (target instanceof BaseActivity || target instanceof BaseFragment) {
            try {
                if (target instanceof BaseActivity) {
                    BaseActivity activity = (BaseActivity) target;

                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");

                    activity.startActivityForResult(intent, requestCode);
                } else {
                    BaseFragment fragment = (BaseFragment) target;

                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    fragment.startActivityForResult(intent, requestCode);
                }
            } catch (Exception e) {
                Toast.makeText(getContext(target),
                        getContext(target).getString(R.string.error_unable_to_open),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Decodes the URL once and opens it in HABWebViewActivity. The URL params and headers travel
     * as HashMap extras and are not merged into the URL here, unlike openBlastWebView.
     */
    public static void openHabWebView(BaseActivity activity, String url, String webTitle,
                                      HashMap<String, String> urlParams,
                                      HashMap<String, String> headerParams) {
        AppLog.debug(TAG, "Url: " + url);

        // Stays null if decode throws, and the empty check below treats null like an empty URL, so
        // nothing opens and no toast is shown.
        String decodedUrl = null;
        try {
            // decode turns %xx escapes and '+' into characters, e.g. a%20b+c becomes "a b c",
            // before the result is logged and sent.
            decodedUrl = URLDecoder.decode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(decodedUrl)) {
            AppLog.debug(TAG, "DecodedUrl: " + decodedUrl);

            Intent webIntent = new Intent(activity, HABWebViewActivity.class);
            webIntent.putExtra("EXTRA_WEB_URL", decodedUrl);

            if (!TextUtils.isEmpty(webTitle)) {
                webIntent.putExtra("EXTRA_WEB_TITLE", webTitle);
            }

            if (urlParams != null) {
                webIntent.putExtra("EXTRA_URL_PARAMS", urlParams);
            }

            if (headerParams != null) {
                webIntent.putExtra("EXTRA_HEADER_PARAMS", headerParams);
            }

            // The progress flag is set to true on every launch from here.
            webIntent.putExtra("EXTRA_IS_SHOW_PROGRESS", true);

            activity.startActivity(webIntent);
        }
    }

    /**
     * Differs from openHabWebView: urlParams are added into the URL itself through
     * WebUrlParams.buildQueryString, not sent as an extra, and the screen opened is
     * BlastV1WebViewActivity.
     */
    public static void openBlastWebView(BaseActivity activity, String url, String webTitle,
                                        HashMap<String, String> urlParams,
                                        HashMap<String, String> headerParams, Bundle extraParams) {
        AppLog.debug(TAG, "Url: " + url);

        String decodedUrl = null;
        try {
            decodedUrl = URLDecoder.decode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(decodedUrl)) {
            AppLog.debug(TAG, "DecodedUrl: " + decodedUrl);

            if (urlParams != null) {
                // Params are added to the already decoded URL, so the decoding above does not
                // touch them.
                decodedUrl = WebUrlParams.buildQueryString(decodedUrl, urlParams);
            }

            // Checked again because buildQueryString replaces the URL; an empty result stops the
            // launch silently.
            if (!TextUtils.isEmpty(decodedUrl)) {
                AppLog.debug(TAG, "ParamsUrl: " + decodedUrl);

                Intent webIntent = new Intent(activity, BlastV1WebViewActivity.class);
                webIntent.putExtra("EXTRA_WEB_URL", decodedUrl);

                if (!TextUtils.isEmpty(webTitle)) {
                    webIntent.putExtra("EXTRA_WEB_TITLE", webTitle);
                }

                if (headerParams != null) {
                    webIntent.putExtra("EXTRA_HEADER_PARAMS", headerParams);
                }

                webIntent.putExtra("EXTRA_MENU_ID", -1);
                webIntent.putExtra("EXTRA_IS_SHOW_PROGRESS", true);

                if (extraParams != null) {
                    // Merged last, so any key in extraParams with the same name, such as
                    // EXTRA_WEB_URL or EXTRA_MENU_ID, replaces the value set above.
                    webIntent.putExtras(extraParams);
                }

                activity.startActivity(webIntent);
            }
        }
    }

    public static void openBrowser(Context context, String url) {
        String decodedUrl = null;
        try {
            decodedUrl = URLDecoder.decode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(decodedUrl)) {
            if (!decodedUrl.startsWith("https://") && !decodedUrl.startsWith("http://")) {
                decodedUrl = "http://" + decodedUrl;
            }

            try {
                // No resolve check; a missing browser raises ActivityNotFoundException, which the
                // catch shows as the unable-to-open toast.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(decodedUrl));
                context.startActivity(browserIntent);
            } catch (Exception e) {
                Toast.makeText(context, context.getString(R.string.error_unable_to_open), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Needs a signed-in session; with no AccountInfo nothing happens. Loads the group or contact
     * for targetId in the background, then opens ChatActivity only if the access check passes or
     * hasApproxMatch is true.
     */
    public static void openChatWithExtras(final BaseActivity activity, final TeamworkApplication app, final int targetId, boolean isGroup, Bundle extras, boolean hasApproxMatch) {
        final AccountInfo account = SessionPreferences.getCurrentSessionInfo(app.getApplicationContext());

        if (account != null) {
            if (isGroup) {
                // doInBackground runs off the main thread while onPreExecute and onPostExecute run
                // on it, so the progress indicator is shown before the fetch and hidden after it,
                // on the UI thread.
                AsyncTask<Void, Void, Group> task = new AsyncTask<Void, Void, Group>() {
                    @Override
                    protected void onPreExecute() {
                        activity.showProgress();
                    }

                    @Override
                    protected Group doInBackground(Void... voids) {
                        Group result = null;
                        try {
                            // The group config is looked up by the signed-in user's id and passed
                            // to fetchGroup with targetId; any exception returns null, which
                            // onPostExecute shows as the fetch-failed toast.
                            GroupConfig config = app.getConfigStore().getGroupConfig(account.getTbId());
                            result = app.getGroupStore().fetchGroup(account, config, targetId, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }

                        return result;
                    }

                    @Override
                    protected void onPostExecute(Group group) {
                        try {
                            // Hidden first, so the indicator goes away whichever branch runs
                            // below.
                            activity.hideProgress();

                            if (group != null) {
                                // hasApproxMatch skips the check entirely; otherwise
                                // MessagePermissions.hasMemberKey must pass for the signed-in user
                                // in this group.
                                if (hasApproxMatch || MessagePermissions.hasMemberKey(group, account.getTbId(), app.getGroupStore())) {
                                    Intent newIntent = new Intent(activity, ChatActivity.class);
                                    // CLEAR_TOP: if a ChatActivity is already in the task, the
                                    // activities above it are removed so the chat comes to the top
                                    // instead of stacking a second copy above them.
                                    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    newIntent.putExtra("EXTRA_IS_GROUP", true);
                                    // The group crosses to ChatActivity as a JSON string from the
                                    // shared JSON helper, so the receiver must parse it back with
                                    // the matching type.
                                    newIntent.putExtra("EXTRA_PARTICIPANT", ServiceLocator.getJsonHelper().serialize(group));

                                    if (extras != null) {
                                        // Caller extras are merged after the fixed ones, so a key
                                        // of the same name replaces EXTRA_IS_GROUP or
                                        // EXTRA_PARTICIPANT.
                                        newIntent.putExtras(extras);
                                    }

                                    activity.startActivity(newIntent);
                                } else {
                                    // The denial text fills the approx-match string with the group
                                    // policy label.
                                    Toast.makeText(activity, activity.getString(R.string.error_approx_match, activity.getString(R.string.text_policy_group)),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(activity, R.string.error_fetch_failed, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            // An exception while handling the result is only printed; the user
                            // sees no message.
                            e.printStackTrace();
                        }
                    }
                };
                // execute runs the task on AsyncTask's default serial executor, so it waits behind
                // any other AsyncTask started the same way.
                task.execute();
            } else {
                // A chat is never opened with the current user
                if(targetId != account.getTbId()) {
                    AsyncTask<Void, Void, Contact> task = new AsyncTask<Void, Void, Contact>() {
                        @Override
                        protected void onPreExecute() {
                            activity.showProgress();
                        }

                        @Override
                        protected Contact doInBackground(Void... voids) {
                            Contact result = null;
                            try {
                                UserConfig config = app.getConfigStore().getUserConfig(account.getTbId());
                                // Mirrors the group branch: the user config for the signed-in id,
                                // then getContact for targetId; an exception gives null and the
                                // fetch-failed toast.
                                result = app.getUserStore().getContact(account, config, targetId, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return null;
                            }

                            return result;
                        }

                        @Override
                        protected void onPostExecute(Contact contact) {
                            try {
                                activity.hideProgress();

                                if (contact != null) {
                                    // Visibility is checked against the contact store and the
                                    // signed-in user's network config; hasApproxMatch again
                                    // bypasses the check.
                                    if (hasApproxMatch || MessagePermissions.isVisibleTo(contact, account.getTbId(), app.getContactStore(), app.getConfigStore().getNetworkConfig(account.getTbId()))) {
                                        Intent newIntent = new Intent(activity, ChatActivity.class);
                                        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        newIntent.putExtra("EXTRA_IS_GROUP", false);
                                        newIntent.putExtra("EXTRA_PARTICIPANT", ServiceLocator.getJsonHelper().serialize(contact));

                                        if (extras != null) {
                                            newIntent.putExtras(extras);
                                        }

                                        activity.startActivity(newIntent);
                                    } else {
                                        // Same denial path as the group branch, filled with the
                                        // contact policy label instead.
                                        Toast.makeText(activity, activity.getString(R.string.error_approx_match, activity.getString(R.string.text_policy_contact)),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(activity, R.string.error_fetch_failed, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    task.execute();
                }
            }
        }
    }

    /**
     * Same fetch-then-check flow as openChatWithExtras, but it opens a detail screen and takes no
     * caller extras; a failed check shows error_access_denied instead of the approx-match text.
     */
    public static void openDetails(final BaseActivity activity, final TeamworkApplication app, final int targetId, boolean isGroup, boolean hasApproxMatch) {
        final AccountInfo account = SessionPreferences.getCurrentSessionInfo(app.getApplicationContext());

        if (account != null) {
            if (isGroup) {
                AsyncTask<Void, Void, Group> task = new AsyncTask<Void, Void, Group>() {
                    @Override
                    protected void onPreExecute() {
                        activity.showProgress();
                    }

                    @Override
                    protected Group doInBackground(Void... voids) {
                        Group result = null;
                        try {
                            GroupConfig config = app.getConfigStore().getGroupConfig(account.getTbId());
                            result = app.getGroupStore().fetchGroup(account, config, targetId, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }

                        return result;
                    }

                    @Override
                    protected void onPostExecute(Group group) {
                        try {
                            activity.hideProgress();

                            if (group != null) {
                                if (hasApproxMatch || MessagePermissions.hasMemberKey(group, account.getTbId(), app.getGroupStore())) {
                                    Intent groupDetailIntent = new Intent(activity, GroupDetailActivity.class);
                                    groupDetailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    // The group goes as JSON under EXTRA_GROUP, a different key
                                    // from the chat screen's EXTRA_PARTICIPANT.
                                    groupDetailIntent.putExtra("EXTRA_GROUP", ServiceLocator.getJsonHelper().serialize(group));
                                    activity.startActivity(groupDetailIntent);
                                } else {
                                    Toast.makeText(activity, R.string.error_access_denied, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(activity, R.string.error_fetch_failed, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                };
                task.execute();
            } else {
                // The signed-in user's own id skips the fetch and the access check and opens
                // ProfileActivity at once, with no progress indicator and no CLEAR_TOP flag.
                if (account.getTbId() == targetId) {
                    Intent myProfileIntent = new Intent(activity, ProfileActivity.class);
                    activity.startActivity(myProfileIntent);
                } else {
                    AsyncTask<Void, Void, Contact> task = new AsyncTask<Void, Void, Contact>() {
                        @Override
                        protected void onPreExecute() {
                            activity.showProgress();
                        }

                        @Override
                        protected Contact doInBackground(Void... voids) {
                            Contact result = null;
                            try {
                                UserConfig config = app.getConfigStore().getUserConfig(account.getTbId());
                                result = app.getUserStore().getContact(account, config, targetId, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return null;
                            }

                            return result;
                        }

                        @Override
                        protected void onPostExecute(Contact contact) {
                            try {
                                activity.hideProgress();
                                if (contact != null) {
                                    if (hasApproxMatch || MessagePermissions.isVisibleTo(contact, account.getTbId(), app.getContactStore(), app.getConfigStore().getNetworkConfig(account.getTbId()))) {
                                        Intent contactDetailIntent = new Intent(activity, ContactDetailActivity.class);
                                        contactDetailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        // The contact goes as JSON under EXTRA_CONTACT for
                                        // ContactDetailActivity to parse back.
                                        contactDetailIntent.putExtra("EXTRA_CONTACT", ServiceLocator.getJsonHelper().serialize(contact));
                                        activity.startActivity(contactDetailIntent);
                                    } else {
                                        Toast.makeText(activity, R.string.error_access_denied, Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(activity, R.string.error_fetch_failed, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    };
                    task.execute();
                }
            }
        }
    }

    public static void openAlbumPicker(Object target, String title, int requestCode) {
        // Defaults: videos allowed, at most 10 items, no extra bundle.
        openAlbumPickerWithOptions(target, title, true, 10, null, requestCode);
    }

    // opens internal image choose view
    public static void openAlbumPickerWithOptions(Object target, String title, boolean isVideoEnable, int maxMediaCount, Bundle extras, int requestCode) {
        // Null and other target types do nothing; there is no catch here, so a launch failure is
        // not turned into a toast.
        if (target instanceof BaseActivity || target instanceof BaseFragment) {
            if (target instanceof BaseActivity) {
                BaseActivity activity = (BaseActivity) target;
                Intent intent = new Intent(activity,
                        AlbumPickerActivity.class);
                intent.putExtra("EXTRA_TITLE", title);
                intent.putExtra("EXTRA_IS_VIDEO_ENABLE", isVideoEnable);
                intent.putExtra("EXTRA_MAX_MEDIA_COUNT", maxMediaCount);
                // The bundle is stored as one nested extra under EXTRA_BUNDLE, even when null,
                // rather than merged into the intent's own extras.
                intent.putExtra("EXTRA_BUNDLE", extras);
                activity.startActivityForResult(intent, requestCode);
            } else {
                BaseFragment fragment = (BaseFragment) target;
                // A fragment builds the intent with its host activity as the Context but starts it
                // itself, so the result returns to the fragment's onActivityResult.
                Intent intent = new Intent(fragment.getActivity(),
                        AlbumPickerActivity.class);
                intent.putExtra("EXTRA_TITLE", title);
                intent.putExtra("EXTRA_IS_VIDEO_ENABLE", isVideoEnable);
                intent.putExtra("EXTRA_MAX_MEDIA_COUNT", maxMediaCount);
                intent.putExtra("EXTRA_BUNDLE", extras);
                fragment.startActivityForResult(intent, requestCode);
            }
        }
    }

    public static void openMessageLibrary(Object target, ConversationId participantId, int requestCode) {
        if (target instanceof BaseActivity || target instanceof BaseFragment) {
            if (target instanceof BaseActivity) {
                BaseActivity activity = (BaseActivity) target;
                Intent intent = new Intent(activity,
                        MessageLibraryActivity.class);
                // The conversation id travels as a JSON string that MessageLibraryActivity must
                // parse back into the same type.
                intent.putExtra("EXTRA_CHAT_SESSION", ServiceLocator.getJsonHelper().serialize(participantId));
                activity.startActivityForResult(intent, requestCode);
            } else {
                BaseFragment fragment = (BaseFragment) target;
                Intent intent = new Intent(fragment.getActivity(),
                        MessageLibraryActivity.class);
                intent.putExtra("EXTRA_CHAT_SESSION", ServiceLocator.getJsonHelper().serialize(participantId));
                fragment.startActivityForResult(intent, requestCode);
            }
        }
    }

    public static void openSearch(Object target, ConversationId conversationId, String currentHashTag, int requestCode) {
        if (target instanceof BaseActivity || target instanceof BaseFragment) {
            if (target instanceof BaseActivity) {
                BaseActivity activity = (BaseActivity) target;
                Intent intent = new Intent(activity,
                        SearchActivity.class);
                // The hashtag is put even when null; only the conversation id is optional, and
                // without it the EXTRA_SEARCH_CHATSESSION key is absent.
                intent.putExtra("EXTRA_CONSTRAINT", currentHashTag);
                if (conversationId != null) {
                    intent.putExtra("EXTRA_SEARCH_CHATSESSION", ServiceLocator.getJsonHelper().serialize(conversationId));
                }
                activity.startActivityForResult(intent, requestCode);
            } else {
                BaseFragment fragment = (BaseFragment) target;
                Intent intent = new Intent(fragment.getActivity(),
                        SearchActivity.class);
                intent.putExtra("EXTRA_CONSTRAINT", currentHashTag);
                if (conversationId != null) {
                    intent.putExtra("EXTRA_SEARCH_CHATSESSION", ServiceLocator.getJsonHelper().serialize(conversationId));
                }
                fragment.startActivityForResult(intent, requestCode);

            }
        }
    }

    public static void openForward(Object target, ConversationId participantId, ArrayList<Message.MessageId> messageIds, int requestCode) {
        if (target instanceof BaseActivity || target instanceof BaseFragment) {
            if (target instanceof BaseActivity) {
                BaseActivity activity = (BaseActivity) target;
                Intent intent = new Intent(activity,
                        ForwardActivity.class);
                intent.putExtra("EXTRA_CHATSESSION", ServiceLocator.getJsonHelper().serialize(participantId));
                // The source conversation and the list of message ids are serialized to JSON
                // separately, under two keys.
                intent.putExtra("EXTRA_MESSAGEKEYS", ServiceLocator.getJsonHelper().serialize(messageIds));

                activity.startActivityForResult(intent, requestCode);
            } else {
                BaseFragment fragment = (BaseFragment) target;
                Intent intent = new Intent(fragment.getActivity(),
                        ForwardActivity.class);
                intent.putExtra("EXTRA_CHATSESSION", ServiceLocator.getJsonHelper().serialize(participantId));
                intent.putExtra("EXTRA_MESSAGEKEYS", ServiceLocator.getJsonHelper().serialize(messageIds));
                fragment.startActivityForResult(intent, requestCode);
            }
        }
    }

    public static void openImagePreview(Object target, ArrayList<MultimediaItem> items,
                                        int mode, Bundle extras, int requestCode) {
        if (target instanceof BaseActivity || target instanceof BaseFragment) {
            if (target instanceof BaseActivity) {
                BaseActivity activity = (BaseActivity) target;
                Intent intent = new Intent(activity,
                        ImagePreviewActivity.class);
                intent.putExtra("EXTRA_MODE", mode);
                // The list goes in through the Serializable overload, so every MultimediaItem must be
                // serializable for the intent to be delivered.
                intent.putExtra("EXTRA_IMAGE_PICKER_ITEMS", items);

                if (extras != null) {
                    // Caller extras go in after mode and items, so keys with the same names
                    // replace those two values.
                    intent.putExtras(extras);
                }

                activity.startActivityForResult(intent, requestCode);
            } else {
                BaseFragment fragment = (BaseFragment) target;
                Intent intent = new Intent(fragment.getActivity(),
                        ImagePreviewActivity.class);
                intent.putExtra("EXTRA_MODE", mode);
                intent.putExtra("EXTRA_IMAGE_PICKER_ITEMS", items);

                if (extras != null) {
                    intent.putExtras(extras);
                }

                fragment.startActivityForResult(intent, requestCode);
            }
        }
    }

    public static void openVideoEditor(Object target, String selectedPath, int requestCode) {
        if (target instanceof BaseActivity || target instanceof BaseFragment) {
            if (target instanceof BaseActivity) {
                BaseActivity activity = (BaseActivity) target;
                Intent intent = new Intent(activity,
                        VideoEditorActivity.class);
                // The path is passed on as given, with no existence check here.
                intent.putExtra("EXTRA_VIDEO_PATH", selectedPath);
                activity.startActivityForResult(intent, requestCode);
            } else {
                BaseFragment fragment = (BaseFragment) target;
                Intent intent = new Intent(fragment.getActivity(),
                        VideoEditorActivity.class);
                intent.putExtra("EXTRA_VIDEO_PATH", selectedPath);
                fragment.startActivityForResult(intent, requestCode);
            }
        }
    }

    public static void openBarcodeScanner(Object target, String verifyDomain, int requestCode) {
        if (target instanceof BaseActivity || target instanceof BaseFragment) {
            if (target instanceof BaseActivity) {
                BaseActivity activity = (BaseActivity) target;
                Intent intent = new Intent(activity,
                        BarcodeCaptureActivity.class);
                if (!TextUtils.isEmpty(verifyDomain)) {
                    // VerifyDomain is added only when non-empty, so with none given the scanner
                    // sees the key absent rather than empty.
                    intent.putExtra("VerifyDomain", verifyDomain);
                }
                activity.startActivityForResult(intent, requestCode);
            } else {
                BaseFragment fragment = (BaseFragment) target;
                Intent intent = new Intent(fragment.getActivity(),
                        BarcodeCaptureActivity.class);
                if (!TextUtils.isEmpty(verifyDomain)) {
                    intent.putExtra("VerifyDomain", verifyDomain);
                }
                fragment.startActivityForResult(intent, requestCode);
            }
        }
    }

    /**
     * An activity is itself a Context, a fragment yields its getContext result, and anything else,
     * null included, gives null. The helpers here call it only after confirming the target is one
     * of the two types.
     */
    public static Context getContext(Object obj) {
        if (obj instanceof BaseActivity) {
            return (BaseActivity) obj;
        } else if (obj instanceof BaseFragment) {
            return ((BaseFragment) obj).getContext();
        } else {
            return null;
        }
    }
}
