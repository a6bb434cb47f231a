/*
 * Keeps the app's session state and user settings in one private SharedPreferences file. Every
 * member is a static synchronized getter, setter or clearer that opens the file by name on each
 * call and returns a fixed default when a key is absent. Some keys take an account or environment
 * number as a suffix, so each number gets its own entry. The current session, current user and
 * account map are turned into JSON, encoded as UTF-8, passed through SecureFileCrypto.encrypt with
 * the device key and a fixed salt, and stored as Base64 text. Their getters undo those steps in
 * reverse order and return null, or an empty map, when a step yields nothing.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import com.google.gson.reflect.TypeToken;

/**
 * All methods are static and synchronized, so they share one lock on the class object and never
 * interleave with each other. A read-modify-write that spans two calls, such as getAccountsMap
 * followed by setAccountsMap, is not held under one lock.
 */
public class SessionPreferences
{
    /**
     * Name of the single file behind every key below. MODE_PRIVATE keeps the file readable only by
     * this app.
     */
    private static final String PREFS_NAME = "SessionData";
    /**
     * Holds Base64 text of the encrypted AccountInfo JSON, not readable JSON.
     */
    private static final String CURRENT_SESSION_INFO_KEY = "CURRENT_SESSION_INFO";
    /**
     * Holds Base64 text of the encrypted User JSON, stored the same way as the session entry.
     */
    private static final String CURRENT_USER_KEY = "CURRENT_USER";
    /**
     * Holds Base64 text of the encrypted JSON of a HashMap keyed by Integer ids.
     */
    private static final String ACCOUNTS_LIST_KEY = "ACCOUNTS_LIST";
    private static final String NEW_INSTALL_KEY = "IS_NEW_INSTALL";
    private static final String APP_VERSION_CODE_KEY = "APP_VERSION_CODE";
    /**
     * Base key only. The real entry is this plus an underscore and the account id, for example
     * IS_NEED_CLOUD_ALL_CONTAINERS_7 for id 7.
     */
    private static final String CLOUD_ALL_CONTAINERS_KEY = "IS_NEED_CLOUD_ALL_CONTAINERS";
    private static final String LAST_ACTIVE_TIME_KEY = "LAST_ACTIVE_TIME";
    private static final String LAST_FOREGROUND_TIME_KEY = "LAST_FOREGROUND_TIME";
    private static final String APP_INACTIVE_KEY = "IS_APP_INACTIVE";
    private static final String AUTO_LOGIN_KEY = "IS_NEED_AUTO_LOGIN";
    private static final String WIPE_DEVICE_KEY = "IS_NEED_WIPE_DEVICE";
    private static final String LAST_CTS_RESULT_KEY = "LAST_CTS_RESULT";

    /**
     * Base key for a string set kept per environment handle, suffixed with an underscore and the
     * handle.
     */
    private static final String DISPLAY_TEAM_KEY = "DISPLAY_TEAM";
    private static final String CC_LIST_FID_KEY = "CC_LIST_FID";

    // Message settings
    private static final String MESSAGE_AUTOPLAY_VOICE_KEY = "MESSAGE_SETTING_AUTOPLAY_VOICE";
    private static final String MESSAGE_IN_APP_SOUND_KEY = "MESSAGE_SETTING_IN_APP_MESSAGE_SOUND";
    private static final String MESSAGE_FLOATING_MENU_KEY = "MESSAGE_SETTING_FLOATING_MENU";

    // Notification settings
    private static final String NOTIFICATION_POPUP_KEY = "NOTIFICATION_SETTING_POPUP";
    private static final String NOTIFICATION_VIBRATION_KEY = "NOTIFICATION_SETTING_VIBRATION";
    private static final String NOTIFICATION_AUTO_SCREEN_ON_KEY = "NOTIFICATION_SETTING_AUTO_SCREEN_ON";
    private static final String NOTIFICATION_TEXT_PREVIEW_KEY = "NOTIFICATION_SETTING_TEXT_PREVIEW";
    /**
     * The three sound keys hold URI strings. When a key is absent, its getter builds a default
     * from the app's package name.
     */
    private static final String NOTIFICATION_NEW_MESSAGE_SOUND_URI_KEY = "NOTIFICATION_SETTING_NEW_MESSAGE_SOUND_URI";
    private static final String NOTIFICATION_GROUP_MESSAGE_SOUND_URI_KEY = "NOTIFICATION_SETTING_GROUP_MESSAGE_SOUND_URI";
    private static final String NOTIFICATION_SYSTEM_MESSAGE_SOUND_URI_KEY = "NOTIFICATION_SETTING_SYSTEM_MESSAGE_SOUND_URI";

    /**
     * The registration id and the app version code saved with it are written together and compared
     * in getValidGcmRegistrationId.
     */
    private static final String GCM_REGISTRATION_ID_KEY = "GCM_REGISTRATION_ID";
    private static final String GCM_APP_VERSION_KEY = "GCM_APP_VERSION";
    private static final String GCM_ENABLE_SETTING_KEY = "GCM_ENABLE_SETTING";
    private static final String DISCLAIMER_URL_KEY = "DISCLAIMER_URL";
    /**
     * Both disclaimer version keys hold a double's bit pattern as a long, because
     * SharedPreferences has no double type.
     */
    private static final String DISCLAIMER_VERSION_KEY = "DISCLAIMER_VERSION";
    private static final String DISCLAIMER_AGREE_VERSION_KEY = "DISCLAIMER_AGREE_VERSION";
    private static final String LATEST_VERSION_INFO_KEY = "LATEST_VERSION_INFO";
    private static final String USER_ACKNOWLEDGE_LATEST_VERSION_KEY = "IS_USER_ACKNOWLEDGE_LATEST_VERSION";
    /**
     * Base key suffixed per account handle, like the cloud-containers key.
     */
    private static final String MIGRATION_DONE_KEY = "IS_MIGRATION_DONE";
    private static final String FINGERPRINT_AUTH_KEY = "IS_ENABLE_FINGERPRINT_AUTHENTICATION";
    private static final String PAY_WITH_GOOGLE_KEY = "IS_PAY_WITH_GOOGLE";

    /**
     * Defaults to true, so an install with no stored entry reads as new until
     * setNewInstall(context, false) is committed.
     */
    public synchronized static boolean isNewInstall(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(NEW_INSTALL_KEY, true);
    }

    /**
     * commit writes the change synchronously before returning, so any later read sees the new
     * value. Every setter and clearer in this class ends the same way.
     */
    public synchronized static void setNewInstall(Context context, boolean flag)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(NEW_INSTALL_KEY, flag);

        editor.commit();
    }

    /**
     * Returns -1 when no version code has been stored yet, which no real version code equals.
     */
    public synchronized static int getAppVersionCode(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(APP_VERSION_CODE_KEY, -1);
    }

    public synchronized static void setAppVersionCode(Context context, int versionCode)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(APP_VERSION_CODE_KEY, versionCode);

        editor.commit();
    }

    /**
     * The key is the base plus "_" plus accountId. The default of true means an account that was
     * never set reads as needing it.
     */
    public synchronized static boolean isNeedCloudAllContainers(Context context, int accountId)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(CLOUD_ALL_CONTAINERS_KEY + "_" + accountId, true);
    }

    public synchronized static void setNeedCloudAllContainers(Context context, int accountId, boolean isNeed)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(CLOUD_ALL_CONTAINERS_KEY + "_" + accountId, isNeed);

        editor.commit();
    }

    /**
     * Returns -1 when never set. A caller that subtracts this from the current time must handle
     * that case separately.
     */
    public synchronized static long getLastActiveTime(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(LAST_ACTIVE_TIME_KEY, -1);
    }

    public synchronized static void setLastActiveTime(Context context, long time)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong(LAST_ACTIVE_TIME_KEY, time);

        editor.commit();
    }

    /**
     * Same -1 default as getLastActiveTime, but kept under its own key, so the two times are set
     * independently.
     */
    public synchronized static long getLastForegroundTime(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(LAST_FOREGROUND_TIME_KEY, -1);
    }

    public synchronized static void setLastForegroundTime(Context context, long time)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong(LAST_FOREGROUND_TIME_KEY, time);

        editor.commit();
    }

    /**
     * Defaults to false, as do the auto-login and wipe-device flags below.
     */
    public synchronized static boolean isAppInactive(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(APP_INACTIVE_KEY, false);
    }

    public synchronized static void setAppInactive(Context context, boolean isAppInactive)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(APP_INACTIVE_KEY, isAppInactive);

        editor.commit();
    }

    public synchronized static boolean isNeedAutoLogin(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(AUTO_LOGIN_KEY, false);
    }

    public synchronized static void setNeedAutoLogin(Context context, boolean isNeedAutoLogin)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(AUTO_LOGIN_KEY, isNeedAutoLogin);

        editor.commit();
    }

    public synchronized static boolean isNeedWipeDevice(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(WIPE_DEVICE_KEY, false);
    }

    public synchronized static void setNeedWipeDevice(Context context, boolean isNeedWipe)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(WIPE_DEVICE_KEY, isNeedWipe);

        editor.commit();
    }

    /**
     * Defaults to true, so before any result is saved this reads as a passing result.
     */
    public synchronized static boolean isLastCtsResult(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(LAST_CTS_RESULT_KEY, true);
    }

    public synchronized static void setLastCtsResult(Context context, boolean isOk)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(LAST_CTS_RESULT_KEY, isOk);

        editor.commit();
    }

    /**
     * Reverses setCurrentSessionInfo: Base64-decode with NO_WRAP, decrypt with the same key and
     * salt, decode as UTF-8, then parse into AccountInfo. Returns null when the key is missing or
     * empty, when turning bytes into text throws, when the text is empty, or when parsing throws.
     * Those exceptions are printed, not rethrown. The Base64 and decrypt calls sit outside both
     * try blocks, so anything they throw reaches the caller.
     */
    public synchronized static AccountInfo getCurrentSessionInfo(Context context)
    {
        AccountInfo sessionInfo = null;

        String accountInfoString = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(CURRENT_SESSION_INFO_KEY, null);

        // TextUtils.isEmpty treats a missing key (null) and a stored empty string alike, so both
        // yield null.
        if (!TextUtils.isEmpty(accountInfoString))
        {
            // NO_WRAP must match the flag used when encoding, so the stored text is one line with
            // no breaks.
            byte[] encryptedData = Base64.decode(accountInfoString, Base64.NO_WRAP);

            // The key and salt must be the same as those used in setCurrentSessionInfo for the
            // result to match the original JSON bytes.
            byte[] decryptedData = SecureFileCrypto.decrypt(encryptedData, SecureFileCrypto.getDeviceKey(), "SALT_PLACEHOLDER".getBytes());

            String plainStr = null;

            try
            {
                // Any exception here is caught and leaves plainStr null, including one from a null
                // array returned by decrypt.
                plainStr = new String(decryptedData, "utf-8");
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(plainStr))
            {
                try
                {
                    // A parse failure is caught, so stored text that cannot be parsed gives a null
                    // result rather than an exception.
                    sessionInfo = SharedInstanceHolder.getInstance().fromJson(plainStr, AccountInfo.class);
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        return sessionInfo;
    }

    /**
     * Serializes to JSON, encodes as UTF-8, encrypts with the device key and fixed salt, then
     * stores the bytes as single-line Base64 so they fit a string preference. Each call replaces
     * the previous session entry as a whole.
     */
    public synchronized static void setCurrentSessionInfo(Context context, AccountInfo sessionInfo)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        String plainStr = SharedInstanceHolder.getInstance().toJson(sessionInfo);

        byte[] plainData = null;
        try
        {
            plainData = plainStr.getBytes("utf-8");
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        byte[] encryptedData = SecureFileCrypto.encrypt(plainData, SecureFileCrypto.getDeviceKey(), "SALT_PLACEHOLDER".getBytes());

        // Base64 is needed because encrypted bytes are not valid text and putString accepts only
        // strings.
        editor.putString(CURRENT_SESSION_INFO_KEY, Base64.encodeToString(encryptedData, Base64.NO_WRAP));

        editor.commit();
    }

    /**
     * Removes only the session entry. The user and account entries are left in place.
     */
    public synchronized static void clearCurrentSessionInfo(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(CURRENT_SESSION_INFO_KEY);

        editor.commit();
    }

    /**
     * Runs the same decode, decrypt and parse chain as getCurrentSessionInfo, but into User under
     * CURRENT_USER. It returns null on a missing entry or a failed step.
     */
    public synchronized static User getCurrentUser(Context context)
    {
        User u = null;

        String userString = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(CURRENT_USER_KEY, null);

        if (!TextUtils.isEmpty(userString))
        {
            byte[] encryptedData = Base64.decode(userString, Base64.NO_WRAP);

            byte[] decryptedData = SecureFileCrypto.decrypt(encryptedData, SecureFileCrypto.getDeviceKey(), "SALT_PLACEHOLDER".getBytes());

            String plainStr = null;

            try
            {
                plainStr = new String(decryptedData, "utf-8");
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(plainStr))
            {
                try
                {
                    u = SharedInstanceHolder.getInstance().fromJson(plainStr, User.class);
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        return u;
    }

    /**
     * Runs the same JSON, UTF-8, encrypt and Base64 steps as setCurrentSessionInfo, storing under
     * CURRENT_USER.
     */
    public synchronized static void setCurrentUser(Context context, User user)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        String plainStr = SharedInstanceHolder.getInstance().toJson(user);

        byte[] plainData = null;
        try
        {
            plainData = plainStr.getBytes("utf-8");
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        byte[] encryptedData = SecureFileCrypto.encrypt(plainData, SecureFileCrypto.getDeviceKey(), "SALT_PLACEHOLDER".getBytes());

        editor.putString(CURRENT_USER_KEY, Base64.encodeToString(encryptedData, Base64.NO_WRAP));

        editor.commit();
    }

    /**
     * Removes only the user entry. The session entry has its own clearer.
     */
    public synchronized static void clearCurrentUser(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(CURRENT_USER_KEY);

        editor.commit();
    }

    /**
     * Returns the map's values in HashMap iteration order, which is not sorted by id. The result
     * is never null: it is an empty list when nothing is stored or the map cannot be read.
     */
    public synchronized static ArrayList<Account> getAccounts(Context context)
    {
        HashMap<Integer, Account> accountsMap = getAccountsMap(context);
        // The null check also covers the case where the JSON parser returns null instead of a map.
        if (accountsMap != null && accountsMap.size() > 0)
        {
            return new ArrayList<>(accountsMap.values());
        }
        return new ArrayList<>();
    }

    /**
     * Uses the same decode, decrypt and parse chain as the session getter, but falls back to a new
     * empty HashMap instead of null. That happens when the key is absent, the decoded text is
     * empty or parsing throws, so callers can add to the result without checking.
     */
    public synchronized static HashMap<Integer, Account> getAccountsMap(Context context)
    {
        HashMap<Integer, Account> resMap;
        String accountsString = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(ACCOUNTS_LIST_KEY, null);

        if (TextUtils.isEmpty(accountsString))
        {
            resMap = new HashMap<>();
        }
        else
        {
            byte[] encryptedData = Base64.decode(accountsString, Base64.NO_WRAP);

            byte[] decryptedData = SecureFileCrypto.decrypt(encryptedData, SecureFileCrypto.getDeviceKey(), "SALT_PLACEHOLDER".getBytes());

            String plainStr = null;

            try
            {
                plainStr = new String(decryptedData, "utf-8");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // An empty string here comes either from a failed byte-to-text step (plainStr left
            // null) or from empty decrypted content. Both give an empty map.
            if (TextUtils.isEmpty(plainStr))
            {
                resMap = new HashMap<>();
            }
            else
            {
                try
                {
                    // The anonymous TypeToken subclass keeps the generic type HashMap<Integer,
                    // Account> at runtime. That lets the parser turn JSON object keys back into
                    // Integer ids and the values into Account.
                    resMap = SharedInstanceHolder.getInstance().fromJson(plainStr, new TypeToken<HashMap<Integer, Account>>()
                    {
                    }.getType());
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    resMap = new HashMap<>();
                }
            }
        }

        return resMap;
    }

    /**
     * Replaces the whole stored map in one entry. To add or remove one account, read it with
     * getAccountsMap, change the map, and write it back here.
     */
    public synchronized static void setAccountsMap(Context context, HashMap<Integer, Account> accountsMap)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        String plainStr = SharedInstanceHolder.getInstance().toJson(accountsMap);

        byte[] plainData = null;
        try
        {
            plainData = plainStr.getBytes("utf-8");
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        byte[] encryptedData = SecureFileCrypto.encrypt(plainData, SecureFileCrypto.getDeviceKey(), "SALT_PLACEHOLDER".getBytes());

        editor.putString(ACCOUNTS_LIST_KEY, Base64.encodeToString(encryptedData, Base64.NO_WRAP));

        editor.commit();
    }

    /**
     * Stores the team ids as strings in a set under a key per envHandle. A set drops duplicates
     * and keeps no order, so [3, 3, 5] reads back as 3 and 5 in any order. teams must not be null
     * and must hold no null element, because each element is unboxed.
     */
    public synchronized static void setDisplayTeam(Context context, int envHandle, ArrayList<Integer> teams)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        Set<String> data = new HashSet<String>();

        for (Integer s : teams)
        {
            data.add(Integer.toString(s));
        }

        editor.putStringSet(DISPLAY_TEAM_KEY + "_" + envHandle, data);

        editor.commit();
    }

    /**
     * Has three outcomes. No entry for the handle gives a list holding just 0. A stored empty set
     * gives an empty list. Otherwise each string is parsed back to an Integer. This lets a caller
     * tell "never saved" ([0]) apart from "saved empty" ([]).
     */
    public synchronized static ArrayList<Integer> getDisplayTeam(Context context, int envHandle)
    {
        Set<String> resultSet = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getStringSet(DISPLAY_TEAM_KEY + "_" + envHandle, null);

        ArrayList<Integer> res = new ArrayList<Integer>();

        if (resultSet == null)
        {
            res.add(0);
        }
        else if (resultSet.size() > 0)
        {
            for (String s : resultSet)
            {
                // Integer.valueOf throws on a non-numeric string. setDisplayTeam only ever writes
                // Integer.toString output.
                res.add(Integer.valueOf(s));
            }
        }

        return res;
    }

    public synchronized static void setCcListFid(Context context, String fid)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(CC_LIST_FID_KEY, fid);

        editor.commit();
    }

    /**
     * Returns null when no value has been stored.
     */
    public synchronized static String getCcListFid(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(CC_LIST_FID_KEY, null);
    }

    public synchronized static void setMessageAutoplayVoice(Context context, boolean autoplayFlag)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(MESSAGE_AUTOPLAY_VOICE_KEY, autoplayFlag);

        editor.commit();
    }

    /**
     * Defaults to false, as does the floating-menu flag, while the in-app sound flag below
     * defaults to true.
     */
    public synchronized static boolean isMessageAutoplayVoice(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(MESSAGE_AUTOPLAY_VOICE_KEY, false);
    }

    public synchronized static void setMessageFloatingMenu(Context context, boolean floatingFlag)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(MESSAGE_FLOATING_MENU_KEY, floatingFlag);

        editor.commit();
    }

    public synchronized static boolean isMessageFloatingMenu(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(MESSAGE_FLOATING_MENU_KEY, false);
    }

    public synchronized static void setMessageInAppSound(Context context, boolean soundFlag)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(MESSAGE_IN_APP_SOUND_KEY, soundFlag);

        editor.commit();
    }

    public synchronized static boolean isMessageInAppSound(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(MESSAGE_IN_APP_SOUND_KEY, true);
    }

    public synchronized static void setNotificationPopup(Context context, boolean popupFlag)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(NOTIFICATION_POPUP_KEY, popupFlag);

        editor.commit();
    }

    /**
     * This popup flag and the vibration, screen-on and text-preview flags below all default to
     * true when never set.
     */
    public synchronized static boolean isNotificationPopup(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(NOTIFICATION_POPUP_KEY, true);
    }

    public synchronized static void setNotificationVibration(Context context, boolean vibrationFlag)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(NOTIFICATION_VIBRATION_KEY, vibrationFlag);

        editor.commit();
    }

    public synchronized static boolean isNotificationVibration(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(NOTIFICATION_VIBRATION_KEY, true);
    }

    public synchronized static void setNotificationAutoScreenOn(Context context, boolean autoScreenOnFlag)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(NOTIFICATION_AUTO_SCREEN_ON_KEY, autoScreenOnFlag);

        editor.commit();
    }

    public synchronized static boolean isNotificationAutoScreenOn(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(NOTIFICATION_AUTO_SCREEN_ON_KEY, true);
    }

    public synchronized static void setNotificationTextPreview(Context context, boolean textPreviewFlag)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(NOTIFICATION_TEXT_PREVIEW_KEY, textPreviewFlag);

        editor.commit();
    }

    public synchronized static boolean isNotificationTextPreview(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(NOTIFICATION_TEXT_PREVIEW_KEY, true);
    }

    public synchronized static void setNotificationNewMessageSoundUri(Context context, String uriString)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(NOTIFICATION_NEW_MESSAGE_SOUND_URI_KEY, uriString);

        editor.commit();
    }

    /**
     * When nothing is stored, returns an android.resource URI built from this app's package name
     * and a fixed number. Uri.parse followed by toString yields the same string. The group and
     * system getters build the identical default, so all three share one sound until set
     * separately.
     */
    public synchronized static String getNotificationNewMessageSoundUri(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(NOTIFICATION_NEW_MESSAGE_SOUND_URI_KEY, Uri.parse("android.resource://" + context.getPackageName() + "/2131165185").toString());
    }

    public synchronized static void setNotificationGroupMessageSoundUri(Context context, String uriString)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(NOTIFICATION_GROUP_MESSAGE_SOUND_URI_KEY, uriString);

        editor.commit();
    }

    /**
     * Same default as the new-message sound, kept under its own key.
     */
    public synchronized static String getNotificationGroupMessageSoundUri(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(NOTIFICATION_GROUP_MESSAGE_SOUND_URI_KEY, Uri.parse("android.resource://" + context.getPackageName() + "/2131165185").toString());
    }

    public synchronized static void setNotificationSystemMessageSoundUri(Context context, String uriString)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(NOTIFICATION_SYSTEM_MESSAGE_SOUND_URI_KEY, uriString);

        editor.commit();
    }

    /**
     * Same default as the other two sound getters, kept under its own key.
     */
    public synchronized static String getNotificationSystemMessageSoundUri(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(NOTIFICATION_SYSTEM_MESSAGE_SOUND_URI_KEY, Uri.parse("android.resource://" + context.getPackageName() + "/2131165185").toString());
    }

    /**
     * Returns the stored id only when the version saved with it is -1 (none saved) or equals the
     * running app's version code from DeviceInfo. On a mismatch it removes both the id and the
     * version and returns null. Example: id saved at version 12, app now at 13, so the result is
     * null and both keys are gone. In the -1 case the id itself may still be null.
     */
    public synchronized static String getValidGcmRegistrationId(Context context)
    {
        String registrationId = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(GCM_REGISTRATION_ID_KEY, null);
        int registeredVersion = getGcmAppVersion(context);
        int currentVersion = DeviceInfo.getAppVersionCode(context);
        if (registeredVersion == -1 || registeredVersion == currentVersion)
        {
            return registrationId;
        }
        else
        {
            // Calling another synchronized method of this class while holding its lock is allowed,
            // because Java monitors are reentrant.
            clearGcmRegistration(context);
            return null;
        }
    }

    /**
     * Saves the id together with the current app version code in one commit, so the pair checked
     * by getValidGcmRegistrationId always matches.
     */
    public synchronized static void setGcmRegistrationId(Context context, String regId)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(GCM_REGISTRATION_ID_KEY, regId);
        editor.putInt(GCM_APP_VERSION_KEY, DeviceInfo.getAppVersionCode(context));
        editor.commit();
    }

    /**
     * Removes both the id and its version, so a later getValidGcmRegistrationId sees -1 and
     * returns the (now null) id.
     */
    public synchronized static void clearGcmRegistration(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(GCM_REGISTRATION_ID_KEY);
        editor.remove(GCM_APP_VERSION_KEY);
        editor.commit();
    }

    /**
     * Returns -1 when no registration version is stored.
     */
    public synchronized static int getGcmAppVersion(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(GCM_APP_VERSION_KEY, -1);
    }

    public synchronized static void setGcmAppVersion(Context context, int appVersion)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(GCM_APP_VERSION_KEY, DeviceInfo.getAppVersionCode(context));
        editor.commit();
    }

    /**
     * Removes only the id and leaves the stored version, which getValidGcmRegistrationId still
     * compares on the next read.
     */
    public synchronized static void clearGcmRegistrationId(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(GCM_REGISTRATION_ID_KEY);
        editor.commit();
    }

    public synchronized static void setGcmEnableSetting(Context context, boolean enable)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(GCM_ENABLE_SETTING_KEY, enable);
        editor.commit();
    }

    public synchronized static boolean isGcmEnableSetting(Context context)
    {
        // Defaults to true when never set.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(GCM_ENABLE_SETTING_KEY, true);
    }

    public synchronized static String getDisclaimerUrl(Context context)
    {
        // Returns null when no URL has been stored.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(DISCLAIMER_URL_KEY, null);
    }

    public synchronized static void setDisclaimerUrl(Context context, String url)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(DISCLAIMER_URL_KEY, url);

        editor.commit();
    }

    /**
     * The stored long is the double's bit pattern, and longBitsToDouble restores it exactly. The
     * default is the bits of 0, so an unset version reads as 0.0.
     */
    public synchronized static double getDisclaimerVersion(Context context)
    {
        return Double.longBitsToDouble(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(DISCLAIMER_VERSION_KEY, Double.doubleToLongBits(0)));
    }

    public synchronized static void setDisclaimerVersion(Context context, double version)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // doubleToRawLongBits keeps any NaN bit pattern as given, while the getter's default uses
        // doubleToLongBits. For ordinary values such as 1.5 the two give the same bits.
        editor.putLong(DISCLAIMER_VERSION_KEY, Double.doubleToRawLongBits(version));

        editor.commit();
    }

    /**
     * Uses the same bit-pattern encoding and 0.0 default as getDisclaimerVersion, under its own
     * key.
     */
    public synchronized static double getDisclaimerAgreeVersion(Context context)
    {
        return Double.longBitsToDouble(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(DISCLAIMER_AGREE_VERSION_KEY, Double.doubleToLongBits(0)));
    }

    public synchronized static void setDisclaimerAgreeVersion(Context context, double version)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong(DISCLAIMER_AGREE_VERSION_KEY, Double.doubleToRawLongBits(version));

        editor.commit();
    }

    /**
     * Plain JSON with no encryption, parsed through ServiceLocator's JSON helper rather than
     * SharedInstanceHolder. Returns null when the entry is absent or empty. A parse error is not
     * caught here, unlike in the encrypted getters.
     */
    public synchronized static Domain getLatestVersionInfo(Context context)
    {
        Domain res = null;
        String json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(LATEST_VERSION_INFO_KEY, null);
        if (!TextUtils.isEmpty(json))
        {
            res = ServiceLocator.getJsonHelper().fromJson(json, Domain.class);
        }
        return res;
    }

    /**
     * Stores the JSON text as-is, so getLatestVersionInfo can read it without decrypting.
     */
    public synchronized static void setLatestVersionInfo(Context context, Domain domainInfo)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(LATEST_VERSION_INFO_KEY, ServiceLocator.getJsonHelper().toJson(domainInfo));

        editor.commit();
    }

    /**
     * Removing the entry makes getLatestVersionInfo return null again.
     */
    public synchronized static void clearLatestVersionInfo(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(LATEST_VERSION_INFO_KEY);

        editor.commit();
    }

    public synchronized static boolean isUserAcknowledgeLatestVersion(Context context)
    {
        // Defaults to false until acknowledged.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(USER_ACKNOWLEDGE_LATEST_VERSION_KEY, false);
    }

    public synchronized static void setUserAcknowledgeLatestVersion(Context context, boolean isAcknowledge)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(USER_ACKNOWLEDGE_LATEST_VERSION_KEY, isAcknowledge);

        editor.commit();
    }

    public synchronized static boolean isFingerprintAuthEnabled(Context context)
    {
        // Defaults to false, so this stays off until explicitly set.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(FINGERPRINT_AUTH_KEY, false);
    }

    public synchronized static void setFingerprintAuthEnabled(Context context, boolean bEnable)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(FINGERPRINT_AUTH_KEY, bEnable);

        editor.commit();
    }

    public synchronized static boolean isPayWithGoogle(Context context)
    {
        // Defaults to true when never set.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PAY_WITH_GOOGLE_KEY, true);
    }

    public synchronized static void setPayWithGoogle(Context context, boolean isGooglePlayPay)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(PAY_WITH_GOOGLE_KEY, isGooglePlayPay);

        editor.commit();
    }

    /**
     * Removes the key, after which isPayWithGoogle reads true again, the same as having set true.
     */
    public synchronized static void clearPayWithGoogle(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(PAY_WITH_GOOGLE_KEY);

        editor.commit();
    }

    public synchronized static boolean isMigrationDone(Context context, int accountHandle)
    {
        // The key carries the account handle as a suffix. It defaults to false, so each new handle
        // starts as not done.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(MIGRATION_DONE_KEY + "_" + accountHandle, false);
    }

    public synchronized static void setMigrationDone(Context context, int accountHandle, boolean bDone)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(MIGRATION_DONE_KEY + "_" + accountHandle, bDone);

        editor.commit();
    }

    /**
     * Clears every key in the file, including all per-account and per-environment suffixed keys.
     * Afterwards every getter returns its default: isNewInstall reads true, session and user read
     * null, and accounts read empty.
     */
    public synchronized static void clearAll(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.clear();

        editor.commit();
    }

}
