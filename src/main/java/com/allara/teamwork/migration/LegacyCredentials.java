/*
 * Reads a single stored login from the "TalkBoxData" preferences file, the same file LegacyStorage
 * reads, and works out where the legacy data directory is. Username and password are stored as
 * Base64 text; it is decoded and then decrypted with the key from LegacyStorage.deriveSecretKey,
 * while the other values are plain preference entries. The getters are static and synchronized on
 * the class. clearPreferences wipes the whole shared file, so callers must read every value they
 * need before clearing it.
 */
package com.allara.teamwork.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

import unnamed.SecureFileCrypto;
import unnamed.StorageUtils;

public class LegacyCredentials {
    private static final String PREFS_NAME = "TalkBoxData";

    private static final String KEY_TB_ID = "TbId";
    private static final String KEY_APP_SECRET = "AppSecretKey";
    private static final String KEY_USERNAME = "Username";
    private static final String KEY_PASSWORD = "Password";
    private static final String KEY_AVATAR_URL = "Avatar_Url";
    private static final String KEY_DISPLAY_NAME = "DisplayName";


    public static String DATA_DIR_SUFFIX = "/TalkBox";


    /**
     * Returns 0 when no id was stored, so callers can use a positive-id test to detect a stored
     * login.
     */
    public static synchronized int getTbId(Context context) {
        SharedPreferences sp = getPrefs(context);
        return sp.getInt(KEY_TB_ID, 0);
    }

    public static synchronized String getAppSecretKey(Context context) {
        SharedPreferences sp = getPrefs(context);
        // A missing secret comes back as null, unlike the display name and avatar, which default
        // to an empty string.
        return sp.getString(KEY_APP_SECRET, null);
    }

    public static synchronized String getUsername(Context context) {
        SharedPreferences sp = getPrefs(context);
        // With no entry the result stays null; otherwise the Base64 text is decoded to encrypted
        // bytes before decryption.
        String encoded = sp.getString(KEY_USERNAME, null);
        String username = null;
        if (encoded != null) {
            byte[] decrypted = SecureFileCrypto.decrypt(Base64.decode(encoded, Base64.DEFAULT),
                    LegacyStorage.deriveSecretKey(context), "Teamwork".getBytes());
            try {
                username = new String(decrypted, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return username;
    }

    public static synchronized String getPassword(Context context) {
        SharedPreferences sp = getPrefs(context);
        String encoded = sp.getString(KEY_PASSWORD, null);
        String password = null;
        if (encoded != null) {
            byte[] decrypted = SecureFileCrypto.decrypt(Base64.decode(encoded, Base64.DEFAULT),
                    LegacyStorage.deriveSecretKey(context), "Teamwork".getBytes());
            try {
                password = new String(decrypted, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return password;
    }

    public static synchronized String getDisplayName(Context context) {
        SharedPreferences sp = getPrefs(context);
        // A missing display name or avatar URL yields "" instead of null.
        return sp.getString(KEY_DISPLAY_NAME, "");
    }

    public static synchronized String getAvatarUrl(Context context) {
        SharedPreferences sp = getPrefs(context);
        return sp.getString(KEY_AVATAR_URL, "");
    }

    public static String getDataDir(Context context) {
        String dataDir;
        if (StorageUtils.isExternalStorageAvailable()) {
            dataDir = StorageUtils.getExternalStoragePath() + DATA_DIR_SUFFIX;
        } else {
            // Fall back to internal storage
            dataDir = context.getFilesDir().getAbsolutePath() + DATA_DIR_SUFFIX;
        }
        return dataDir;
    }


    public static void clearPreferences(Context context) {
        SharedPreferences sp = getPrefs(context);
        // commit writes synchronously, so the entries are gone when the call returns; every key in
        // the file is removed, including those LegacyStorage reads.
        sp.edit().clear().commit();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
