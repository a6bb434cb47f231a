/*
 * Reads the legacy multi-account data from the "TalkBoxData" preferences: the current account id,
 * and an account list stored as Base64 text of an encrypted JSON array. Decryption uses an AES key
 * that deriveSecretKey builds from a device identifier and the salt stored in the same file. That
 * salt must be present before getAccounts or the decrypting getters of LegacyCredentials can
 * succeed. getAccounts turns the decrypted JSON into LegacyAccount objects. getDataDir and
 * clearPreferences let the caller remove the old files and preferences once the data has been
 * copied.
 */
package com.allara.teamwork.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import unnamed.JsonHelper;
import unnamed.SecureFileCrypto;
import unnamed.StorageUtils;
import com.google.gson.reflect.TypeToken;

public class LegacyStorage {
    private static final String PREFS_NAME = "TalkBoxData";

    private static final String KEY_TB_ID = "TbId";
    private static final String KEY_ACCOUNTS = "Accounts";
    private static final String KEY_SALT = "Salt";


    public static String DATA_DIR_SUFFIX = "/TalkBox";


    /**
     * Value holder for one legacy account, produced by the JSON parsing in getAccounts; each
     * getter returns its field unchanged.
     */
    public static class LegacyAccount {
        private String username;
        private String password;
        private int tbId;
        private String authToken;
        private String displayName;
        private String avatarUrl;
        private String comId;

        public LegacyAccount() {

        }

        public LegacyAccount(String username, String password, String token, int tbId, String name, String avatarUrl, String comId) {
            this.username = username;
            this.password = password;
            this.tbId = tbId;
            this.authToken = token;
            this.displayName = name;
            this.avatarUrl = avatarUrl;
            this.comId = comId;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public int getTbId() {
            return tbId;
        }

        public String getAuthToken() {
            return authToken;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }

        public String getComId() {
            return comId;
        }

        public LegacyAccountExtras getExtras() {
            return null;
        }

        @Override
        public boolean equals(Object obj) {
            // Two accounts are equal when the other object is exactly LegacyAccount, not a
            // subclass, and has the same tbId; all other fields are ignored.
            return obj != null && (this == obj || obj.getClass() == LegacyAccount.class && ((LegacyAccount) obj).tbId == this.tbId);

        }

        public void release() {
        }
    }


    /**
     * Id of the account that was current in the legacy data; 0 when absent.
     */
    public static synchronized int getTbId(Context context) {
        SharedPreferences sp = getPrefs(context);
        return sp.getInt(KEY_TB_ID, 0);
    }

    @SuppressWarnings("unchecked")
    public static synchronized ArrayList<LegacyAccount> getAccounts(Context context) {
        SharedPreferences sp = getPrefs(context);
        // With no stored list the method returns null, the same result it gives on failure.
        String encoded = sp.getString(KEY_ACCOUNTS, null);
        if (encoded != null) {
            try {
                // Decodes the Base64, decrypts with the derived key, then reads the bytes as UTF-8
                // JSON.
                byte[] bytes = SecureFileCrypto.decrypt(Base64.decode(encoded, Base64.DEFAULT), deriveSecretKey(context), "Teamwork".getBytes());
                String string = new String(bytes, "utf-8");
                // The anonymous TypeToken subclass carries the full ArrayList<LegacyAccount> type,
                // generic element included, to the parser.
                return (ArrayList<LegacyAccount>) new JsonHelper().fromJson(string, new TypeToken<ArrayList<LegacyAccount>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static synchronized String getSalt(Context context) {
        SharedPreferences sp = getPrefs(context);
        return sp.getString(KEY_SALT, null);
    }

    public static SecretKey deriveSecretKey(Context context) {
        SecretKey secretKey = null;
        try {
            // Get device identifier
            String deviceId = getDeviceIdentifier(context, null);
            SecretKey derivedKey = SecureFileCrypto.deriveKey(deviceId.toCharArray(), getSalt(context).getBytes());
            byte[] key = derivedKey.getEncoded();
            // Rewraps the derived key's raw bytes as an AES key; if either checked exception
            // occurs, the method returns null.
            secretKey = new SecretKeySpec(key, "AES");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (InvalidKeySpecException e1) {
            e1.printStackTrace();
        }
        return secretKey;
    }

    /**
     * Prefixes the identifier with accountId plus "_" unless accountId is null or "0". Example:
     * accountId "42" and device id "abc" give "42_abc", while accountId "0" gives "abc".
     */
    public static String getDeviceIdentifier(Context context, String accountId) {
        if (accountId == null || accountId.equals("0")) {
            accountId = "";
        } else {
            accountId = accountId + "_";
        }

        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = null;
        try {
            if (tm != null) {
                deviceId = tm.getDeviceId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String serialId = null;
        try {
            // serialId is looked up only on SDK level 9 or higher and stays null otherwise.
            if (LegacyStorage.getSdkVersion() >= 9) {
                serialId = Settings.Secure.getString(context.getContentResolver(), Build.SERIAL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String deviceIdentifier;
        // Sources are tried in order: deviceId, then serialId, then ANDROID_ID. Blank or
        // whitespace-only values are skipped, and "Unknown" is used when all three are missing, so
        // the result is never null.
        if (deviceId != null && !deviceId.trim().equals("")) {
            deviceIdentifier = accountId + deviceId;
        } else if (serialId != null && !serialId.trim().equals("")) {
            deviceIdentifier = accountId + serialId;
        } else if (androidId != null && !androidId.trim().equals("")) {
            deviceIdentifier = accountId + androidId;
        } else {
            deviceIdentifier = accountId + "Unknown";
        }
        return deviceIdentifier;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }


    /**
     * Returns the directory of the legacy data files,
     * on external storage when it is available.
     */
    public static String getDataDir(Context context) {
        String dataDir;
        if (StorageUtils.isExternalStorageAvailable()) {
            // Same rule and "/TalkBox" suffix as LegacyCredentials.getDataDir, so both classes
            // point at one directory.
            dataDir = StorageUtils.getExternalStoragePath() + DATA_DIR_SUFFIX;
        } else {
            // Fall back to internal storage
            dataDir = context.getFilesDir().getAbsolutePath() + DATA_DIR_SUFFIX;
        }
        return dataDir;
    }


    public static void clearPreferences(Context context) {
        SharedPreferences sp = getPrefs(context);
        // Clears every key in the shared file, including the single-login entries
        // LegacyCredentials reads.
        sp.edit().clear().commit();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
