/*
 * Turns server JSON responses into the app's model objects: sessions, user profiles, terms,
 * version info, landing pages, devices, organizations, remote items, modules and actions. Each
 * public static method takes the whole response, returns null when it is null, and reads its
 * payload from the "data" member, as an object or as an array depending on the call. Missing
 * fields take org.json's opt defaults (0, false, empty text, NaN for doubles) instead of failing.
 * List parsers skip entries that are not objects or that their factory turns into null, so a
 * result can be shorter than the array. No state is kept between calls.
 */
package unnamed;

import android.text.TextUtils;

import com.allara.teamwork.ui.landing.LandingAccount;
import com.allara.teamwork.ui.module.organization.OrganizationInfo;
import com.allara.teamwork.ui.setting.device.Device;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiJsonParser2 extends BaseJsonParser {

    /**
     * Builds an AccountInfo from data: user id, app key, an access token stamped with the parse
     * time, socket host, SSL flag and connection endpoints, plus fields taken from the credential.
     * Returns null only when json or data is missing; otherwise an AccountInfo is built even when
     * most fields are absent.
     */
    public static AccountInfo parseSession(AuthCredential credential, JSONObject json) {
        if (json == null) {
            return null;
        }
        AccountInfo accountInfo = null;
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            // -1 marks a response with no user object, while a user object without tbId gives 0,
            // because optInt defaults to 0.
            int userTbId = -1;
            // 用户：
            JSONObject user = data.optJSONObject("user");
            if (user != null) {
                userTbId = user.optInt("tbId");
            }
            String appKey = data.optString("appKey");
            // 令牌：
            String token = data.optString("token");
            AccessToken accessToken = new AccessToken(userTbId, token);
            // 记录时间
            final long now = new Date().getTime();
            accessToken.setLastRefreshDate(now);

            // 额外信息：
            String comId = null;
            // 登录信息
            String username = null;
            String password = null;
            String authToken = null;
            // For a LoginCredential, a non-empty authToken from the server is stored instead of
            // the typed username and password; those two are kept only when the response carries
            // no authToken.
            if (credential instanceof LoginCredential) {
                comId = (String) credential.getExtra("comID");
                authToken = data.optString("authToken");
                if (TextUtils.isEmpty(authToken)) {
                    username = ((LoginCredential) credential).getUsername();
                    password = ((LoginCredential) credential).getPassword();
                }
            } else if (credential instanceof TokenLoginRequest){
                authToken = data.optString("authToken");
                if (TextUtils.isEmpty(authToken)) {
                    authToken = ((TokenLoginRequest)credential).getToken();
                }
                comId = (String) credential.getExtra("comID");
            }
            // socket信息
            String host = data.optString("host");
            boolean sslEnable = data.optBoolean("sslEnabled");
            ArrayList<Segment> segments = new ArrayList<>();
            JSONArray segmentArray = data.optJSONArray("connectionList");
            // Each object in connectionList becomes a Segment: ip goes to text, the tcp port to
            // start and the udp port to end. For example {"ip":"h","tcp":80} gives text "h", start
            // 80 and end 0, since the missing udp defaults to 0. Entries that are not objects are
            // skipped.
            if (segmentArray != null && segmentArray.length() > 0) {
                for (int index = 0; index < segmentArray.length(); index ++) {
                    JSONObject jObj = segmentArray.optJSONObject(index);
                    if (jObj != null) {
                        String ip = jObj.optString("ip");
                        int tcp = jObj.optInt("tcp");
                        int udp = jObj.optInt("udp");
                        Segment segment = new Segment();
                        segment.text = ip;
                        segment.start = tcp;
                        segment.end = udp;
                        segments.add(segment);
                    }
                }
            }
            // 账号
            accountInfo = new AccountInfo(userTbId, appKey, comId, accessToken, username, password, authToken, host, sslEnable, segments);
        }
        return accountInfo;
    }

    /**
     * Reads data.user into a User with its properties, custom fields and push configuration.
     * Returns null when json, data or data.user is missing.
     */
    public static User parseUserInfo(JSONObject json) {
        if (json == null) {
            return null;
        }
        User user = null;
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            JSONObject info = data.optJSONObject("user");
            if (info != null) {
                int tbId = info.optInt("tbId");
                String username = info.optString("username");
                String displayName = info.optString("displayName");
                String avatarUrl = info.optString("profilePic");
                int permission = info.optInt("permission");
                // Every property value is stored as text through optString, so numbers and
                // booleans keep their string form, e.g. {"age":3} stores "age" -> "3".
                HashMap<String, String> propertyMap = new HashMap<>();
                JSONObject propertyJO = info.optJSONObject("properties");
                if (propertyJO != null) {
                    Iterator<String> keys = propertyJO.keys();
                    while (keys.hasNext()) {
                        String key = String.valueOf(keys.next());
                        String value = propertyJO.optString(key);
                        propertyMap.put(key, value);
                    }
                }
                // Custom fields are flattened to text the same way as properties; an absent object
                // leaves the map empty rather than null.
                HashMap<String, String> customFiledsMap = new HashMap<>();
                JSONObject customFiledsJO = info.optJSONObject("customFields");
                if (customFiledsJO != null) {
                    Iterator<String> keys = customFiledsJO.keys();
                    while (keys.hasNext()) {
                        String key = String.valueOf(keys.next());
                        String value = customFiledsJO.optString(key);
                        customFiledsMap.put(key, value);
                    }
                }
                UserConfigure configure = null;
                JSONObject configureJO = info.optJSONObject("configure");
                if (configureJO != null) {
                    // PUSH_DISABLE and PUSH_TEXT_PREVIEW are compared as text without regard to
                    // case: only "true" turns them on, and any other value or absence leaves them
                    // false.
                    boolean disablePush = false;
                    String pushDisableStr = configureJO.optString("PUSH_DISABLE");
                    if (!TextUtils.isEmpty(pushDisableStr)) {
                        disablePush = pushDisableStr.equalsIgnoreCase("true");
                    }
                    String notificationSoundUrl = configureJO.optString("PUSH_SOUND");
                    boolean showPushPreview = false;
                    String showPushPreviewStr = configureJO.optString("PUSH_TEXT_PREVIEW");
                    if (!TextUtils.isEmpty(showPushPreviewStr)) {
                        showPushPreview = showPushPreviewStr.equalsIgnoreCase("true");
                    }
                    // PUSH_DISABLE_GROUP maps whole-number keys to long values, e.g. {"12":"3600"}
                    // gives 12 -> 3600L. A pair whose key or value does not parse is logged and
                    // dropped, and the remaining pairs are still read.
                    HashMap<Integer, Long> disablePushDuration = new HashMap<>();
                    JSONObject durationJO = configureJO.optJSONObject("PUSH_DISABLE_GROUP");
                    if (durationJO != null) {
                        Iterator<String> durationJOKeys = durationJO.keys();
                        while (durationJOKeys.hasNext()) {
                            String key = durationJOKeys.next();
                            try {
                                int _k = Integer.parseInt(key);
                                long _v = Long.parseLong(durationJO.optString(key));
                                disablePushDuration.put(_k,_v);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                        }
                    }
                    configure = new UserConfigure(disablePush, notificationSoundUrl, showPushPreview, disablePushDuration);
                } else {
                    configure = new UserConfigure();
                }
                // Defaults to false when the flag is absent.
                boolean requireUpdatePassword = info.optBoolean("requireUpdatePwd");
                user = new User(tbId, username, displayName, avatarUrl, permission, propertyMap, customFiledsMap, configure, requireUpdatePassword);
            }
        }
        return user;
    }

    /**
     * Returns the terms URL and version from "data.tnc", or null when either object is missing or
     * the version is not a number. The version text is parsed as a double, e.g. "1.2" becomes 1.2.
     */
    public static VersionInfo parseTerms(JSONObject json) {
        if (json == null) {
            return null;
        }
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            JSONObject tncJo = data.optJSONObject("tnc");
            if (tncJo  != null) {
                String url = tncJo.optString("url");
                String version = tncJo.optString("version");
                // A missing or empty version makes parseDouble throw; the exception is caught and
                // the method falls through to null.
                try {
                    return new VersionInfo(url, Double.parseDouble(version));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Reads data.latestVersion into a Domain of version text, download link and release message.
     * Missing fields become empty text; null is returned only when json, data or latestVersion is
     * missing.
     */
    public static Domain parseVersionInfo(JSONObject json){
        if (json == null) {
            return null;
        }
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            JSONObject tncJo = data.optJSONObject("latestVersion");
            if (tncJo  != null) {
                String version = tncJo.optString("version");
                String downloadLink = tncJo.optString("downloadLink");
                String releaseMessage = tncJo.optString("releaseMessage");
                return new Domain(version, downloadLink, releaseMessage);
            }
        }
        return null;
    }

    /**
     * Returns an empty list, not null, when data or data.list is missing; null comes back only for
     * a null json.
     */
    public static ArrayList<LandingAccount> parseLandingPages(JSONObject json) {
        if (json == null) {
            return null;
        }
        ArrayList<LandingAccount> accountList = new ArrayList<>();
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            JSONArray list = data.optJSONArray("list");
            if (list != null && list.length() > 0) {
                for (int index = 0; index < list.length(); index ++) {
                    JSONObject item = list.optJSONObject(index);
                    if (item != null) {
                        String code = item.optString("code");
                        // Each key of the name object becomes one title entry, its value copied as
                        // text.
                        HashMap<String, String> titleMap = new HashMap<>();
                        JSONObject titleJO = item.optJSONObject("name");
                        Iterator<String> keys = titleJO.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String value = titleJO.optString(key);
                            if (key != null && value != null) {
                                titleMap.put(key, value);
                            }
                        }

                        // The numeric "type" and "join" fields are read as doubles into the size
                        // and lAId arguments; a missing one gives NaN from optDouble.
                        double size = item.optDouble("type");
                        double lAId = item.optDouble("join");
                        LandingAccount la = new LandingAccount(code, titleMap, size, lAId);
                        accountList.add(la);
                    }
                }
            }
        }
        return accountList;
    }

    /**
     * Here data is an array of device objects, each copied field by field into a Device in array
     * order. Entries that are not objects are skipped, and a missing or empty array gives an empty
     * list.
     */
    public static ArrayList<Device> parseDevices(JSONObject json) {
        if (json == null) {
            return null;
        }
        ArrayList<Device> resp = new ArrayList<>();
        JSONArray data = json.optJSONArray("data");
        if (data != null && data.length() > 0) {
            final int size = data.length();
            for (int i = 0; i < size; ++i) {
                JSONObject jsonObject = data.optJSONObject(i);
                if (jsonObject != null) {
                    int id = jsonObject.optInt("id");
                    String name = jsonObject.optString("name");
                    String deviceModel = jsonObject.optString("deviceModel");
                    String udId = jsonObject.optString("udId");
                    long createDate = jsonObject.optLong("createDate");
                    long lastActivity = jsonObject.optLong("lastActivity");
                    String clientType = jsonObject.optString("clientType");
                    int clientTypeInt = jsonObject.optInt("clientTypeInt");
                    String os = jsonObject.optString("os");
                    String version = jsonObject.optString("version");
                    String appVersion = jsonObject.optString("appVersion");
                    String lang = jsonObject.optString("lang");
                    // The four status flags default to false when absent.
                    boolean online = jsonObject.optBoolean("online", false);
                    boolean authorized = jsonObject
                            .optBoolean("authorized", false);
                    boolean block = jsonObject.optBoolean("block", false);
                    boolean wiped = jsonObject.optBoolean("wiped", false);
                    Device item = new Device(id, name, deviceModel, udId, createDate, lastActivity,clientType, clientTypeInt, os, version, appVersion, lang, online, authorized, block, wiped);
                    resp.add(item);
                }
            }
        }
        return resp;
    }

    /**
     * Builds an OrganizationInfo from data: logo, banner, localized name and address, and one
     * Department per object in pages with its image, localized names and localized URLs. Returns
     * null when json or data is missing; a missing pages array gives no departments.
     */
    public static OrganizationInfo parseOrganization(JSONObject json){
        if (json == null) {
            return null;
        }
        JSONObject data = json.optJSONObject("data");
        OrganizationInfo info = null;
        if (data != null) {
            String schoolLogo = data.optString("schoolLogo");
            String banner = data.optString("topBannerImg");
            HashMap<String, String> titleMap = parseLocalizedMap(data.optJSONObject("name"));
            HashMap<String, String> addressMap = parseLocalizedMap(data.optJSONObject("address"));
            ArrayList<OrganizationInfo.Department> departments = new ArrayList<>();
            JSONArray pages = data.optJSONArray("pages");
            if (pages != null && pages.length() > 0) {
                for (int index = 0; index < pages.length(); index ++) {
                    JSONObject pageJO = pages.optJSONObject(index);
                    if (pageJO != null) {
                        String img = pageJO.optString("img");
                        HashMap<String, String> nameMap = parseLocalizedMap(pageJO.optJSONObject("name"));
                        HashMap<String, String> urlMap = parseLocalizedMap(pageJO.optJSONObject("URL"));
                        OrganizationInfo.Department department = new OrganizationInfo.Department(img,nameMap,urlMap);
                        departments.add(department);
                    }
                }
            }
            info = new OrganizationInfo(schoolLogo, banner, titleMap, addressMap, departments);
        }
        return info;
    }

    /**
     * Collects the en, sc and tc entries of a localized object. optString gives empty text for a
     * missing key, so all three keys land in the map, e.g. {"en":"A"} gives en -> "A", sc -> "",
     * tc -> "". A null object gives an empty map, so callers always receive a map.
     */
    private static HashMap<String, String> parseLocalizedMap(JSONObject json) {
        if (json == null) {
            return new HashMap<>();
        }
        HashMap<String, String> map = new HashMap<>();
        if (json.optString("en") != null) {
            map.put("en", json.optString("en"));
        }
        if (json.optString("sc") != null) {
            map.put("sc", json.optString("sc"));
        }
        if (json.optString("tc") != null) {
            map.put("tc", json.optString("tc"));
        }
        return map;
    }

    /**
     * Each element goes to RequestDetail.fromJson, which also receives null for entries that are
     * not objects; only non-null results are kept, in array order.
     */
    public static ArrayList<RequestDetail> parseRemoteItems(JSONObject json) {
        if (json == null) {
            return null;
        }
        ArrayList<RequestDetail> items = new ArrayList<>();
        JSONArray data = json.optJSONArray("data");
        if (data != null && data.length() > 0) {
            for (int i = 0; i < data.length(); ++i) {
                RequestDetail item = RequestDetail.fromJson(data.optJSONObject(i));
                if (item != null) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * Same pattern as parseRemoteItems, with PrePayment's companion fromJSON deciding which
     * entries become items.
     */
    public static ArrayList<PrePayment> parseModules(JSONObject json){
        if (json == null) {
            return null;
        }
        ArrayList<PrePayment> prePayments = new ArrayList<>();
        JSONArray data = json.optJSONArray("data");
        if (data != null && data.length() > 0) {
            for (int i = 0; i < data.length(); ++i) {
                JSONObject obj = data.optJSONObject(i);
                PrePayment prePayment = PrePayment.Companion.fromJSON(obj);
                if (prePayment != null) {
                    prePayments.add(prePayment);
                }
            }
        }
        return prePayments;
    }

    /**
     * Same pattern again, with ActionInfoFactory.parse turning each element into an ActionInfo or
     * null.
     */
    public static ArrayList<ActionInfo> parseActionList(JSONObject json){
        if (json == null) {
            return null;
        }
        ArrayList<ActionInfo> actions = new ArrayList<>();
        JSONArray data = json.optJSONArray("data");
        if (data != null && data.length() > 0) {
            for (int i = 0; i < data.length(); ++i) {
                JSONObject obj = data.optJSONObject(i);
                ActionInfo action = ActionInfo.ActionInfoFactory.parse(obj);
                if (action != null) {
                    actions.add(action);
                }
            }
        }
        return actions;
    }

    /**
     * Unlike parseActionList, data is one object here and is handed to the factory as it is, even
     * when absent, so the result is whatever the factory returns for it.
     */
    public static ActionInfo parseAction(JSONObject json){
        if (json == null) {
            return null;
        }
        JSONObject data = json.optJSONObject("data");
        ActionInfo action = ActionInfo.ActionInfoFactory.parse(data);
        return action;
    }

}
