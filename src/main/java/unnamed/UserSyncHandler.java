/*
 * Syncs the account's own user record into user.json and reports the result as a Bundle.
 * handleSync decodes the session info from the extras, then takes one of two branches. A full sync
 * fetches the whole user from the user/me API. Otherwise it loads the stored user and applies a
 * provisioning JSON delta to it, key by key. Both branches finish by writing the user with
 * writeObjectToFile. loadUser reads the same file, so a delta builds on whatever the last
 * successful sync stored.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class UserSyncHandler extends BaseSyncModule {
    public static final String TYPE_USER = "user";
    /**
     * The same action string goes in the failure bundles and the success bundle, so receivers see
     * one action whatever the outcome.
     */
    public static final String ACTION_USER_UPDATE = "USER_UPDATE_ACTION";
    /**
     * Extras key holding the session as a string, decoded into AccountInfo.
     */
    public static final String EXTRA_SESSION_INFO = "EXTRA_SESSION_INFO";
    /**
     * Passed with the account tbId to the file helpers, for reads and writes alike.
     */
    private static final String USER_FILE_NAME = "user.json";

    public UserSyncHandler(Context context) {
        super(context);
    }

    @Override
    public String getModuleName() {
        return TYPE_USER;
    }

    @Override
    public Bundle handleSync(Bundle extras) {
        Bundle response;
        // With no extras the handler returns null, the only path that yields no bundle.
        if (extras == null) {
            Logger.error("UserManager", "Sync Error: extras null.");
            response = null;
        } else {
            String sessionInfo = extras.getString(EXTRA_SESSION_INFO);
            // Empty session info cannot be decoded, so the handler returns the failure bundle
            // without touching the file.
            if (TextUtils.isEmpty(sessionInfo)) {
                Logger.error("UserManager", "Sync Error: SessionInfo null.");
                response = createActionBundle(ACTION_USER_UPDATE);
            } else {
                // The decoded account supplies the tbId for file access. On a full sync it also
                // supplies the app key and token for the API call.
                AccountInfo accountInfo =
                        SharedInstanceHolder.getInstance().fromJson(sessionInfo, AccountInfo.class);
                // A full sync replaces the stored user with the API's copy. Otherwise the extras
                // carry a provisioning delta that is applied to the stored user.
                if (extras.getBoolean("EXTRA_IS_FULL_SYNC")) {
                    User user = fetchUserFromApi(accountInfo);
                    if (user == null) {
                        Logger.error("UserManager", "Sync Error: Get User by API fail.");
                        response = createActionBundle(ACTION_USER_UPDATE);
                    } else if (!writeObjectToFile(context, accountInfo.getTbId(), user, USER_FILE_NAME)) {
                        Logger.error("UserManager", "Sync Error: Write User error.");
                        response = createActionBundle(ACTION_USER_UPDATE);
                    } else {
                        Logger.info("UserManager", "Sync Success");
                        // Success puts the update action under REALTIME_PROVISIONING_INTENT_ACTION
                        // and sets UPDATE_SUCCESS true. Failures use createActionBundle instead.
                        response = new Bundle();
                        response.putString("REALTIME_PROVISIONING_INTENT_ACTION", ACTION_USER_UPDATE);
                        response.putBoolean("UPDATE_SUCCESS", true);
                    }
                } else {
                    JSONObject provisionJO;
                    try {
                        // Any parsing exception, such as a missing or malformed value, is caught
                        // and leaves provisionJO null, so the failure bundle is returned.
                        provisionJO = new JSONObject(extras.getString("EXTRA_PROVISION_JSON"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        provisionJO = null;
                    }
                    if (provisionJO == null) {
                        Logger.error("UserManager", "Sync Error: provisionJO null.");
                        response = createActionBundle(ACTION_USER_UPDATE);
                    } else {
                        // The stored user is edited in place and written back whole, so fields not
                        // named in the delta keep their stored values.
                        User user = loadUser(accountInfo.getTbId());
                        JSONObject jsonObject;
                        // Top-level keys are handled independently, in the JSON object's iteration
                        // order. Unrecognised keys are ignored.
                        for (Iterator<String> it = provisionJO.keys(); it.hasNext(); ) {
                            String key = it.next();
                            switch (key) {
                                // Each entry must be an object decoded as a ConfigValue, and
                                // non-object entries are skipped. An empty or null value deletes
                                // the key from propertiesMapping; any other value overwrites it.
                                case "properties":
                                    if ((jsonObject = provisionJO.optJSONObject(key)) != null) {
                                        Iterator<String> pIt = jsonObject.keys();
                                        String pKey;
                                        while (pIt.hasNext()) {
                                            pKey = pIt.next();
                                            JSONObject pJO = jsonObject.optJSONObject(pKey);
                                            if (pJO != null) {
                                                ConfigValue pValue = ConfigValue.fromJson(pJO);
                                                if (TextUtils.isEmpty(pValue.value)) {
                                                    user.getPropertiesMapping().remove(pKey);
                                                } else {
                                                    user.getPropertiesMapping().put(pKey, pValue.value);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                // Same add-or-remove rule as properties, applied to the custom
                                // fields map that fillTemplate reads.
                                case "customFields":
                                    if ((jsonObject = provisionJO.optJSONObject(key)) != null) {
                                        Iterator<String> cIt = jsonObject.keys();
                                        String cKey;
                                        while (cIt.hasNext()) {
                                            cKey = cIt.next();
                                            JSONObject cJO = jsonObject.optJSONObject(cKey);
                                            if (cJO != null) {
                                                ConfigValue cValue = ConfigValue.fromJson(cJO);
                                                if (TextUtils.isEmpty(cValue.value)) {
                                                    user.getCustomFieldsMapping().remove(cKey);
                                                } else {
                                                    user.getCustomFieldsMapping().put(cKey, cValue.value);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                // Sets the avatar to the ConfigValue value as given, with no empty
                                // check, so an empty value replaces the current one.
                                case "profilePic":
                                    if ((jsonObject = provisionJO.optJSONObject(key)) != null) {
                                        ConfigValue configItem = ConfigValue.fromJson(jsonObject);
                                        user.setAvatarUrl(configItem.value);
                                    }
                                    break;
                                // Same as profilePic but for the display name, also with no empty
                                // check.
                                case "displayName":
                                    if ((jsonObject = provisionJO.optJSONObject(key)) != null) {
                                        ConfigValue configItem = ConfigValue.fromJson(jsonObject);
                                        user.setDisplayName(configItem.value);
                                    }
                                    break;
                                // Each known configure key updates the user's UserConfigure. Other
                                // keys fall through the inner switch with no effect.
                                case "configure":
                                    jsonObject = provisionJO.optJSONObject(key);
                                    if (jsonObject == null) {
                                        break;
                                    }
                                    for (Iterator<String> cIt = jsonObject.keys(); cIt.hasNext(); ) {
                                        String cKey = cIt.next();
                                        switch (cKey) {
                                            case "PUSH_TEXT_PREVIEW":
                                                JSONObject pJO = jsonObject.optJSONObject(cKey);
                                                if (pJO != null) {
                                                    ConfigValue pValue = ConfigValue.fromJson(pJO);
                                                    // Compared without regard to case, so "TRUE" turns
                                                    // preview on and any other text, including "1",
                                                    // turns it off.
                                                    user.getUserConfigure().setPushTextPreview(pValue.value.equalsIgnoreCase("true"));
                                                }
                                                break;
                                            case "PUSH_DISABLE":
                                                JSONObject cJO = jsonObject.optJSONObject(cKey);
                                                if (cJO != null) {
                                                    ConfigValue cValue = ConfigValue.fromJson(cJO);
                                                    user.getUserConfigure().setPushDisable(cValue.value.equalsIgnoreCase("true"));
                                                }
                                                break;
                                            case "PUSH_SOUND":
                                                JSONObject jo = jsonObject.optJSONObject(cKey);
                                                if (jo != null) {
                                                    ConfigValue value = ConfigValue.fromJson(jo);
                                                    // Stored as given, so an empty value replaces the
                                                    // current sound.
                                                    user.getUserConfigure().setPushSound(value.value);
                                                }
                                                break;
                                            case "PUSH_DISABLE_GROUP":
                                                JSONObject gO = jsonObject.optJSONObject(cKey);
                                                if (gO != null) {
                                                    // optInt gives 0 when opt is missing, which takes
                                                    // the merge branch below.
                                                    int opt = gO.optInt("opt");
                                                    // opt 2 removes a single group id from the mapping
                                                    if (opt == 2) {
                                                        // Here value is a single group id: {opt:2, value:15}
                                                        // removes key 15. A missing value gives 0, which
                                                        // removes key 0 if present.
                                                        int gId = gO.optInt("value");
                                                        user.getUserConfigure().getPushDisabledGroupMapping().remove(Integer.valueOf(gId));
                                                    } else {
                                                        // Any other opt expects value to be an object
                                                        // mapping group id strings to long numbers. Entries
                                                        // are added or overwritten, never removed.
                                                        JSONObject gIO = gO.optJSONObject("value");
                                                        if (gIO != null) {
                                                            for (Iterator<String> gIOIt = gIO.keys(); gIOIt.hasNext(); ) {
                                                                String gIOKey = gIOIt.next();
                                                                try {
                                                                    // Each entry is parsed on its own, and one that is
                                                                    // not numeric is logged and skipped. For example,
                                                                    // {"15":"1000","x":"5"} stores only 15 -> 1000.
                                                                    int gIId = Integer.parseInt(gIOKey);
                                                                    long gITimes = Long.parseLong(gIO.optString(gIOKey));
                                                                    user.getUserConfigure().getPushDisabledGroupMapping().put(gIId, gITimes);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                break;
                                        }
                                    }
                                    break;
                            }
                        }
                        // This write happens even when no recognised key was present, in which
                        // case the stored user is rewritten unchanged.
                        if (!writeObjectToFile(context, accountInfo.getTbId(), user, USER_FILE_NAME)) {
                            Logger.error("UserManager", "Sync Error: Write User error.");
                            response = createActionBundle(ACTION_USER_UPDATE);
                        } else {
                            Logger.info("UserManager", "Sync Success");
                            response = new Bundle();
                            response.putString("REALTIME_PROVISIONING_INTENT_ACTION", ACTION_USER_UPDATE);
                            response.putBoolean("UPDATE_SUCCESS", true);
                        }
                    }
                }
            }
        }
        return response;
    }

    /**
     * Returns null when the response is missing, unsuccessful or has no data, and logs that here.
     * handleSync turns the null into the failure bundle.
     */
    private User fetchUserFromApi(AccountInfo accountInfo) {
        // Anonymous HashMap subclass filled by an instance initializer. It captures accountInfo,
        // which therefore must stay effectively final.
        Map<String, String> postData = new HashMap<String, String>() {
            {
                put("appKey", accountInfo.getAppKey());
                put("clientType", "1");
                put("token", accountInfo.getAccessTokenValue());
            }
        };

        HttpResponse response = ApiClient.post(ApiEndpoints.buildUrl("api/user/me"), postData);
        // Requires a successful response that carries data.
        if (response != null && response.isSuccess()) {
            JSONObject responseBodyRaw = response.getData();
            if (responseBodyRaw != null) {
                return ApiJsonParser.parseCurrentUser(responseBodyRaw);
            }
        }
        Logger.error("UserManager", "Sync Error: response null/data null/not success.");
        return null;
    }

    /**
     * Loads the user stored locally for the given id.
     */
    public User loadUser(int userId) {
        // Casts whatever readObjectFromFile returns for this id's user.json. The delta branch uses
        // it as the user to update.
        return (User) readObjectFromFile(context, userId, USER_FILE_NAME, User.class);
    }

}
