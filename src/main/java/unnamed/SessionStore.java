/*
 * Reads the session, the current user and the account map that are stored encrypted in the
 * SessionData preferences, and restoreSession converts them into AccountInfo, User and Account
 * models written through SessionPreferences. Each stored value is Base64-decoded, decrypted with
 * SecureFileCrypto's device key with the "Teamwork" bytes as extra input, decoded as UTF-8 and
 * parsed from JSON by the shared instance from SharedInstanceHolder. The three loaders are
 * synchronized on the class. A failure caught during string decoding or parsing yields null, or an
 * empty map in the case of accounts.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import com.google.gson.reflect.TypeToken;
import javax.crypto.SecretKey;

public class SessionStore {
    private static final String PREFS_NAME = "SessionData";
    private static final String PREF_CURRENT_USER = "CURRENT_USER";
    private static final String PREF_SESSION_INFO = "CURRENT_SESSION_INFO";
    private static final String PREF_ACCOUNTS_LIST = "ACCOUNTS_LIST";
    public static final int KEY_LENGTH = 160;

    /**
     * The three parts are migrated independently: a missing or rejected session does not stop the
     * user or the accounts from being written, and nothing is written for a part whose conversion
     * returns null.
     */
    public static void restoreSession(Context context) {
        SessionInfo oldSession = loadSessionInfo(context);
        if (oldSession != null) {
            AccountInfo session = toSessionModel(oldSession);
            if (session != null) {
                SessionPreferences.setCurrentSessionInfo(context, session);
            }
        }

        UserData oldUser = loadCurrentUser(context);
        if (oldUser != null) {
            User user = toUserModel(oldUser);
            if (user != null) {
                SessionPreferences.setCurrentUser(context, user);
            }
        }

        // Entries whose conversion fails are dropped, and the map is written only if at least one
        // entry survives, so an all-failed result writes no accounts map.
        HashMap<Integer, AccountEntry> oldAccounts = loadAccounts(context);
        if (oldAccounts != null && oldAccounts.size() > 0) {
            HashMap<Integer, Account> accounts = new HashMap<>();
            Set<Map.Entry<Integer, AccountEntry>> set = oldAccounts.entrySet();
            Iterator<Map.Entry<Integer, AccountEntry>> iter = set.iterator();
            while (iter.hasNext()) {
                Map.Entry<Integer, AccountEntry> entry = iter.next();
                // The key is the account tbId and is reused unchanged as the key in the new map.
                int accountTbId = entry.getKey();
                AccountEntry oldAccount = entry.getValue();
                Account account = toAccountEntry(oldAccount);
                if (account != null) {
                    accounts.put(accountTbId, account);
                }
            }
            if (accounts.size() > 0) {
                SessionPreferences.setAccountsMap(context, accounts);
            }
        }
    }

    /**
     * Only the old AccountToken's id and token string go into the AccessToken; its enabled flag
     * and timestamp are not carried over. A session whose tbId is 0 or below is rejected as null.
     */
    private static AccountInfo toSessionModel(SessionInfo old) {
        AccessToken accessToken = old.getAccountToken() != null ? new AccessToken(old.getAccountToken().getAccountId(), old.getAccountToken().getToken()) : null;
        AccountInfo session = new AccountInfo(
                old.getTbId(),
                old.getAppKey(),
                old.getComId(),
                accessToken,
                old.getUsername(),
                old.getPassword(),
                old.getAuthToken(),
                old.getHost(),
                old.isSslEnabled(),
                old.getConnectionList()
        );
        return session.getTbId() > 0 ? session : null;
    }

    /**
     * Builds a User field by field from UserData and returns null unless that User reports a
     * positive tbId.
     */
    private static User toUserModel(UserData old) {
        User user = new User(old.getId(),
                old.getName(),
                old.getEmail(),
                old.getAvatarUrl(),
                old.getRole(),
                old.getPlaceholders(),
                old.getVariables(),
                old.getProfile(),
                old.isActive());
        return user.getTbId() > 0 ? user : null;
    }

    private static Account toAccountEntry(AccountEntry old) {
        Account account = null;
        // Both halves must be present. The return check then keeps the Account only when its
        // AccountInfo and User both come back non-null, which catches either inner conversion
        // returning null.
        if (old.getUser() != null && old.getSession() != null) {
            account = new Account(toUserModel(old.getUser()), toSessionModel(old.getSession()));
        }
        return account != null && account.getAccountInfo() != null && account.getUser() != null
                ? account : null;
    }

    /**
     * Returns null when nothing is stored, when the decoded text is empty, or when the UTF-8
     * decoding or the JSON parsing throws.
     */
    public synchronized static SessionInfo loadSessionInfo(Context context) {
        SessionInfo info = null;
        String text = null;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String saved = sp.getString(PREF_SESSION_INFO, null);
        if (!TextUtils.isEmpty(saved)) {
            byte[] buffer = Base64.decode(saved, Base64.NO_WRAP);
            SecretKey keyRaw = SecureFileCrypto.getDeviceKey();
            byte[] plainContent = SecureFileCrypto.decrypt(buffer, keyRaw, "Teamwork".getBytes());
            try {
                text = new String(plainContent, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(text)) {
                try {
                    info = SharedInstanceHolder.getInstance().fromJson(text, SessionInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return info;
    }

    /**
     * Follows the same pipeline as loadSessionInfo but parses into UserData.
     */
    public synchronized static UserData loadCurrentUser(Context context) {
        UserData user = null;
        String text = null;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String saved = sp.getString(PREF_CURRENT_USER, null);
        if (!TextUtils.isEmpty(saved)) {
            byte[] buffer = Base64.decode(saved, Base64.NO_WRAP);
            SecretKey keyRaw = SecureFileCrypto.getDeviceKey();
            byte[] plainContent = SecureFileCrypto.decrypt(buffer, keyRaw, "Teamwork".getBytes());
            try {
                text = new String(plainContent, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(text)) {
                try {
                    user = SharedInstanceHolder.getInstance().fromJson(text, UserData.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return user;
    }


    /**
     * Unlike the other loaders, this one yields an empty map instead of null when nothing is
     * stored, when the decrypted text is empty, or when parsing fails.
     */
    public synchronized static HashMap<Integer, AccountEntry> loadAccounts(Context context) {
        HashMap<Integer, AccountEntry> accounts = null;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String saved = sp.getString(PREF_ACCOUNTS_LIST, null);
        if (TextUtils.isEmpty(saved)) {
            accounts = new HashMap<>();
        } else {
            byte[] buffer = Base64.decode(saved, Base64.NO_WRAP);
            SecretKey keyRaw = SecureFileCrypto.getDeviceKey();
            byte[] plainContent = SecureFileCrypto.decrypt(buffer, keyRaw, "Teamwork".getBytes());
            String text = null;
            try {
                text = new String(plainContent, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(text)) {
                accounts = new HashMap<>();
            } else {
                try {
                    // The anonymous TypeToken subclass captures the generic type, so the JSON keys
                    // are parsed as Integer and the values as AccountEntry.
                    Type type = new TypeToken<HashMap<Integer, AccountEntry>>() {
                    }.getType();
                    accounts = SharedInstanceHolder.getInstance().fromJson(text, type);
                } catch (Exception e) {
                    e.printStackTrace();
                    accounts = new HashMap<>();
                }
            }
        }

        return accounts;
    }

}
