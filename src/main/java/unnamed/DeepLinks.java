package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.widget.Toast;

import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.chat.ChatActivity;
import com.allara.teamwork.ui.contact.ContactDetailActivity;
import com.allara.teamwork.ui.group.GroupDetailActivity;
import com.allara.teamwork.ui.module.blast2.HABWebViewActivity;
import com.allara.teamwork.ui.module.payment.PaymentHistoryActivity;
import com.allara.teamwork.ui.module.payment.PaymentPendingActivity;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

/**
 * deeplink with 'action' happen when goal is to call an action/method programmatically
 * deeplink with 'navigation' happen when goal is to pass parameters to activity and navigate to the activity or open it.
 */

public class DeepLinks {

    private final static String TAG = "DeepLinkHandler";


    public static String buildActionLink(int structureTbId, String targetPath, HashMap<String, String> parameters) {

        parameters.put("deepLinkType", DeepLinkTypes.ACTION);

        String host = "teamwork://" + structureTbId + "/";
        String url = host + targetPath;
        return WebUrlParams.buildQueryString(url, parameters);
    }

    public static String buildNavigationLink(int structureTbId, String targetPath, HashMap<String, String> parameters) {

        parameters.put("deepLinkType", DeepLinkTypes.NAVIGATION);

        String host = "teamwork://" + structureTbId + "/" + ActivityNames.MAIN_ACTIVITY;
        String url = host + "/" + targetPath;
        return WebUrlParams.buildQueryString(url, parameters);
    }

    /**
     * Reads the host as the structure id. A missing or non-numeric host is caught and gives 0.
     */
    public static int parseHostId(String url) {

        Uri uri = Uri.parse(url);
        int hostId = 0;
        try {
            String host = uri.getHost();
            hostId = Integer.valueOf(host);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hostId;
    }

    public static void handleDeepLink(TeamworkApplication app, String deeplink) {

        Logger.info(TAG, "Handle DeepLink Navigation: " + deeplink);

        Uri uri = Uri.parse(deeplink);
        String type = uri.getQueryParameter("deepLinkType");

        // Links without a deepLinkType, or with an unknown one, are ignored without any feedback.
        if (type != null) {
            switch (type) {

                case DeepLinkTypes.ACTION:
                    handleAction(app, deeplink);
                    break;

                case DeepLinkTypes.NAVIGATION:
                    handleNavigation(app, deeplink);
                    break;

            }
        }

    }

    public static void handleAction(TeamworkApplication app, String deeplink) {
        Uri uri = Uri.parse(deeplink);

        List<String> paths = uri.getPathSegments();

        // A link with no path has no action to run. Only the first segment is used, and unknown
        // actions do nothing.
        if (paths.size() == 0)
            return;

        String path = paths.get(0);

        switch (path) {
            case ToastPaths.TOAST_MESSAGE:
                showToast(app.getApplicationContext(), uri);
                break;
        }

    }

    public static void showToast(Context context, Uri uri) {

        String message = uri.getQueryParameter("message");
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();

    }

    public static void handleNavigation(TeamworkApplication app, String deeplink) {

        // find the activity associated with the path

        Uri uri = Uri.parse(deeplink);
        List<String> paths = uri.getPathSegments();

        // Intents are collected into one task stack, so back navigation walks through the screens
        // in the order of the path segments.
        TaskStackBuilder builder = TaskStackBuilder.create(app.getApplicationContext());

        // Segment order decides stack order. Segments that match no known screen are skipped by
        // the continue below.
        for (String path : paths) {
            Intent intent;
            switch (path) {
                case ActivityNames.MAIN_ACTIVITY:
                    intent = buildMainActivityIntent(app.getApplicationContext(), uri);
                    break;

                case ActivityNames.CHAT_ACTIVITY:
                    intent = buildChatIntent(app.getApplicationContext(), app, uri);
                    break;

                case ActivityNames.CONTACT_DETAIL_ACTIVITY:
                    intent = buildContactDetailIntent(app.getApplicationContext(), app, uri);
                    break;

                case ActivityNames.GROUP_DETAIL_ACTIVITY:
                    intent = buildGroupDetailIntent(app.getApplicationContext(), app, uri);
                    break;

                case ActivityNames.PAYMENT_PENDING_ACTIVITY:
                    intent = buildPaymentPendingIntent(app.getApplicationContext(), app, uri);
                    break;

                case ActivityNames.PAYMENT_HISTORY_ACTIVITY:
                    intent = buildPaymentHistoryIntent(app.getApplicationContext(), app, uri);
                    break;

                case ActivityNames.HAB_WEB_VIEW_ACTIVITY:
                    intent = buildWebViewIntent(app.getApplicationContext(), uri);
                    break;

                default:
                    continue;
            }

            // A helper that failed returns null, and that screen is left out instead of aborting
            // the whole link.
            if (intent != null) {
                builder.addNextIntentWithParentStack(intent);
            }
        }

        // If nothing could be built, MainActivity alone is opened so the link still lands
        // somewhere.
        if (builder.getIntentCount() == 0) {
            builder.addNextIntentWithParentStack(new Intent(app.getApplicationContext(), MainActivity.class));
        }

        // All collected activities are launched together, with the last one shown on top.
        builder.startActivities();
    }

    public static Intent buildMainActivityIntent(Context context, Uri uri) {

        Intent intent = null;

        try {

            // The optional section name is forwarded as EXTRA_SECTION; when it is absent,
            // MainActivity gets no section extra.
            String sectionDest = uri.getQueryParameter("mainActivitySection");

            intent = new Intent(context, MainActivity.class);

            if (!TextUtils.isEmpty(sectionDest)) {
                intent.putExtra("EXTRA_SECTION", sectionDest);
            }

        } catch (Exception e) {
            e.printStackTrace();
            intent = null;
        }

        return intent;

    }

    public static Intent buildChatIntent(Context context, TeamworkApplication app, Uri uri) {

        Intent intent = null;

        try {

            // Every helper except the MainActivity one first requires a stored session account,
            // whose TbId scopes the contact and group lookups. A null account throws into the
            // catch below, so the helper returns null.
            AccountInfo account = SessionPreferences.getCurrentSessionInfo(context.getApplicationContext());
            if (account == null) {
                throw new IllegalArgumentException();
            }

            // A missing or non-numeric id makes Integer.valueOf throw, which also ends in a null
            // intent.
            int chatSessionTbId = Integer.valueOf(uri.getQueryParameter("chatActivityChatSessionTbId"));

            // Boolean.valueOf gives false for anything but "true" (ignoring case), including a
            // missing parameter, so such links are treated as one-to-one chats.
            boolean chatSessionIsGroup = Boolean.valueOf(uri.getQueryParameter("chatActivityChatSessionIsGroup"));

            intent = new Intent(context, ChatActivity.class);
            // CLEAR_TOP closes any screens above an already running ChatActivity instead of
            // stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (chatSessionIsGroup) {
                Group group = app.getGroupStore().getGroup(account.getTbId(), chatSessionTbId);
                if (group == null) {
                    throw new IllegalArgumentException();
                }
                // The participant travels as JSON text from the shared JSON helper, and
                // EXTRA_IS_GROUP tells the receiver which type to read it back as.
                intent.putExtra("EXTRA_PARTICIPANT", ServiceLocator.getJsonHelper().toJson(group));
                intent.putExtra("EXTRA_IS_GROUP", true);
            } else {
                Contact contact = app.getUserStore().getContactMap(account.getTbId()).get(chatSessionTbId);
                if (contact == null) {
                    throw new IllegalArgumentException();
                }
                intent.putExtra("EXTRA_PARTICIPANT", ServiceLocator.getJsonHelper().toJson(contact));
                intent.putExtra("EXTRA_IS_GROUP", false);
            }

        } catch (Exception e) {
            e.printStackTrace();
            intent = null;
        }


        return intent;
    }

    public static Intent buildContactDetailIntent(Context context, TeamworkApplication app, Uri uri) {

        Intent intent = null;

        try {

            AccountInfo ownerAccount = SessionPreferences.getCurrentSessionInfo(context.getApplicationContext());
            if (ownerAccount == null) {
                throw new IllegalArgumentException();
            }
            // Same id handling as the chat link: a bad or unknown id yields null, and the screen
            // is skipped.
            int contactDetailTbId = Integer.valueOf(uri.getQueryParameter("contactDetailActivityTbId"));

            Contact contact = app.getUserStore().getContactMap(ownerAccount.getTbId()).get(contactDetailTbId);
            if (contact == null) {
                throw new IllegalArgumentException();
            }
            intent = new Intent(context, ContactDetailActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("EXTRA_CONTACT", ServiceLocator.getJsonHelper().toJson(contact));

        } catch (Exception e) {
            e.printStackTrace();
            intent = null;
        }


        return intent;

    }

    public static Intent buildGroupDetailIntent(Context context, TeamworkApplication app, Uri uri) {

        Intent intent = null;

        try {

            AccountInfo ownerAccount = SessionPreferences.getCurrentSessionInfo(context.getApplicationContext());
            if (ownerAccount == null) {
                throw new IllegalArgumentException();
            }
            // Looks up the group under the session account; if no group is found, no intent is
            // built.
            int contactDetailTbId = Integer.valueOf(uri.getQueryParameter("groupDetailActivityTbId"));

            Group group = app.getGroupStore().getGroup(ownerAccount.getTbId(), contactDetailTbId);
            if (group == null) {
                throw new IllegalArgumentException();
            }
            intent = new Intent(context, GroupDetailActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("EXTRA_GROUP", ServiceLocator.getJsonHelper().toJson(group));

        } catch (Exception e) {
            e.printStackTrace();
            intent = null;
        }


        return intent;

    }

    public static Intent buildPaymentPendingIntent(Context context, TeamworkApplication app, Uri uri) {

        Intent intent = null;

        try {

            AccountInfo ownerAccount = SessionPreferences.getCurrentSessionInfo(context.getApplicationContext());
            if (ownerAccount == null) {
                throw new IllegalArgumentException();
            }
            // The purchase id is passed through without any lookup; only the session and a numeric
            // id are checked.
            int purchaseId = Integer.valueOf(uri.getQueryParameter("paymentPendingActivityPurchaseId"));

            intent = new Intent(context, PaymentPendingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra(PaymentPendingActivity.Companion.getEXTRA_PAYMENT_PURCHASE_ID(), purchaseId);

        } catch (Exception e) {
            e.printStackTrace();
            intent = null;
        }


        return intent;

    }

    public static Intent buildPaymentHistoryIntent(Context context, TeamworkApplication app, Uri uri) {

        Intent intent = null;

        try {

            AccountInfo ownerAccount = SessionPreferences.getCurrentSessionInfo(context.getApplicationContext());
            if (ownerAccount == null) {
                throw new IllegalArgumentException();
            }
            // As with the pending screen, only the session and a numeric transaction id are
            // checked.
            int transactionId = Integer.valueOf(uri.getQueryParameter("paymentHistoryActivityTransactionId"));

            intent = new Intent(context, PaymentHistoryActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra(PaymentHistoryActivity.Companion.getExtraTransactionId(), transactionId);

        } catch (Exception e) {
            e.printStackTrace();
            intent = null;
        }


        return intent;

    }

    public static Intent buildWebViewIntent(Context context, Uri uri) {

        Intent intent = null;

        try {

            AccountInfo ownerAccount = SessionPreferences.getCurrentSessionInfo(context.getApplicationContext());
            if (ownerAccount == null) {
                throw new IllegalArgumentException();
            }

            String url = uri.getQueryParameter("habWebViewActivityUrl");
            String urlTitle = uri.getQueryParameter("habWebViewActivityUrlTitle");
            String xtwAppKey = uri.getQueryParameter("habWebViewActivityAppKey");
            String xtwAppToken = uri.getQueryParameter("habWebViewActivityAppToken");

            // The target URL arrives percent-encoded inside the link and is decoded as UTF-8. A
            // missing url parameter throws and yields no intent.
            String originalUrl = URLDecoder.decode(url, "utf-8");

            // fall back to the current account's credentials
            if (TextUtils.isEmpty(xtwAppKey) || TextUtils.isEmpty(xtwAppToken)) {
                // Both values are replaced together when either one is missing, so a key from the
                // link is never paired with the account's token.
                xtwAppKey = ownerAccount.getAppKey();
                xtwAppToken = ownerAccount.getAccessTokenValue();
            }

            HashMap<String, String> urlParams = new HashMap<>();
            // Header-hiding query parameters from WebUrlParams are appended to the decoded URL
            // before it goes to the web view.
            urlParams.putAll(WebUrlParams.buildHideHeaderParams(context.getApplicationContext()));
            String finalUrl = WebUrlParams.buildQueryString(originalUrl, urlParams);

            // build intent
            intent = new Intent(context, HABWebViewActivity.class);
            intent.putExtra("EXTRA_WEB_URL", finalUrl);

            if (!TextUtils.isEmpty(urlTitle)) {
                intent.putExtra("EXTRA_WEB_TITLE", urlTitle);
            }

            // The key and token are passed in the EXTRA_HEADER_PARAMS map and are not added to the
            // URL.
            HashMap<String, String> headerParams = WebUrlParams.buildXtwKeyParams(xtwAppKey, xtwAppToken);
            intent.putExtra("EXTRA_HEADER_PARAMS", headerParams);

            intent.putExtra("EXTRA_MENU_ID", -1);

            intent.putExtra("EXTRA_IS_SHOW_PROGRESS", true);

        } catch (Exception e) {
            e.printStackTrace();
            intent = null;
        }


        return intent;

    }

    /**
     * DeepLink Types
     */
    public static class DeepLinkTypes {
        /**
         * Values of the deepLinkType query parameter, written by the build*Link methods and read
         * by handleDeepLink.
         */
        public static final String ACTION = "action";
        public static final String NAVIGATION = "navigation";
    }

    /**
     * Activity names
     */
    public static class ActivityNames {
        /**
         * Path segment names that handleNavigation recognises, each mapped to one screen.
         */
        public static final String MAIN_ACTIVITY = "MainActivity";
        public static final String CHAT_ACTIVITY = "ChatActivity";
        public static final String CONTACT_DETAIL_ACTIVITY = "ContactDetailActivity";
        public static final String GROUP_DETAIL_ACTIVITY = "GroupDetailActivity";
        public static final String HAB_WEB_VIEW_ACTIVITY = "HABWebViewActivity";
        public static final String PAYMENT_PENDING_ACTIVITY = "PaymentPendingActivity";
        public static final String PAYMENT_HISTORY_ACTIVITY = "PaymentHistoryActivity";

        public static final String OPEN_FILE = "OpenFile";
    }

    /**
     * Action Paths
     */
    public static class ToastPaths {
        /**
         * The first-path-segment value that handleAction maps to showToast.
         */
        public static final String TOAST_MESSAGE = "ToastMessage";
    }

}
