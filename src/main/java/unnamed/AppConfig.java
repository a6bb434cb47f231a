/*
 * Holds the application's name, logo URL and two thread-safe lookup tables: plain string settings
 * keyed by the KEY_ constants, and CustomField entries keyed by string. Instances are built
 * directly or filled from JSON through the Gson field names. Either way, callers read single
 * entries with getConfig and getCustomField or take a whole map. Settings are stored as strings,
 * so numeric or boolean ones such as KEY_UNREAD_DAYS or KEY_ENABLE_RECALL must be parsed by the
 * caller.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;
import com.google.gson.annotations.SerializedName;

/**
 * Application configuration: name, logo and key/value mappings
 */
public class AppConfig {
	/**
	 * Lookups use each constant's string value, not its field name or annotation.
	 * getConfig(KEY_CHANGE_PASSWORD_TYPE) reads the entry CHANGE_PWD_TYPE and
	 * getConfig(KEY_ENABLE_RECALL) reads enableRecall, so key case is not uniform across these
	 * constants.
	 */
	@SerializedName("defaultNetwork")
	public static final String KEY_DEFAULT_NETWORK = "DEFAULT_NETWORK";
	@SerializedName("unreadDays")
	public static final String KEY_UNREAD_DAYS = "UNREAD_DAYS";
	@SerializedName("unreadCount")
	public static final String KEY_UNREAD_COUNT = "UNREAD_COUNT";
	@SerializedName("defaultGroupPermissionLevel")
	public static final String KEY_DEFAULT_GROUP_PERMISSION_LEVEL = "DEFAULT_GROUP_PERMISSION_LEVEL";
	@SerializedName("defaultGroupCreatorPermissionLevel")
	public static final String KEY_DEFAULT_GROUP_CREATOR_PERMISSION_LEVEL = "DEFAULT_GROUP_CREATOR_PERMISSION_LEVEL";
	@SerializedName("voiceMaxSeconds")
	public static final String KEY_VOICE_MAX_SECONDS = "VOICE_MAX_SECONDS";
	@SerializedName("voiceMaxSecondsSoft")
	public static final String KEY_VOICE_MAX_SECONDS_SOFT = "VOICE_MAX_SECONDS_SOFT";
	@SerializedName("maxGroupSize")
	public static final String KEY_MAX_GROUP_SIZE = "MAX_GROUP_SIZE";
	@SerializedName("openGroupEnabled")
	public static final String KEY_OPEN_GROUP_ENABLED = "OPEN_GROUP_ENABLED";
	@SerializedName("enableRecall")
	public static final String KEY_ENABLE_RECALL = "enableRecall";
	@SerializedName("allowRecallDuration")
	public static final String KEY_ALLOW_RECALL_DURATION = "allowRecallDuration";
	@SerializedName("enableSSOReverifyCredential")
	public static final String KEY_ENABLE_SSO_REVERIFY_CREDENTIAL = "enableSSOReverifyCredential";
	@SerializedName("ssoReverifyCredentialPeriod")
	public static final String KEY_SSO_REVERIFY_CREDENTIAL_PERIOD = "ssoReverifyCredentialPeriod";
	@SerializedName("availableModules")
	public static final String KEY_AVAILABLE_MODULES = "availableModules";
	@SerializedName("changePasswordType")
	public static final String KEY_CHANGE_PASSWORD_TYPE = "CHANGE_PWD_TYPE";
	@SerializedName("enableDisplayOfUsername")
	public static final String KEY_ENABLE_DISPLAY_OF_USERNAME = "enableDisplayOfUsername";
	@SerializedName("disableSaveContactToDevice")
	public static final String KEY_DISABLE_SAVE_CONTACT_TO_DEVICE = "disableSaveContactToDevice";
	@SerializedName("enableNormalUserReverifyCredential")
	public static final String KEY_ENABLE_NORMAL_USER_REVERIFY_CREDENTIAL = "enableNormalUserReverifyCredential";
	@SerializedName("normalUserReverifyCredentialPeriod")
	public static final String KEY_NORMAL_USER_REVERIFY_CREDENTIAL_PERIOD = "normalUserReverifyCredentialPeriod";
	@SerializedName("PWD_STRENGTH_ENABLE")
	public static final String KEY_PWD_STRENGTH_ENABLE = "PWD_STRENGTH_ENABLE";
	@SerializedName("PWD_MIN_LENGTH")
	public static final String KEY_PWD_MIN_LENGTH = "PWD_MIN_LENGTH";
	@SerializedName("PWD_MIN_NUM")
	public static final String KEY_PWD_MIN_NUM = "PWD_MIN_NUM";
	@SerializedName("PWD_MIN_LC")
	public static final String KEY_PWD_MIN_LC = "PWD_MIN_LC";
	@SerializedName("PWD_MIN_UC")
	public static final String KEY_PWD_MIN_UC = "PWD_MIN_UC";
	@SerializedName("PWD_MIN_SYMB")
	public static final String KEY_PWD_MIN_SYMB = "PWD_MIN_SYMB";
	@SerializedName("userTitleFormat")
	public static final String KEY_USER_TITLE_FORMAT = "userTitleFormat";

    @SerializedName("appName")
    private String appName;
    @SerializedName("logoUrl")
    private String logoUrl;
    @SerializedName("configMapping")
    private ConcurrentHashMap<String, String> configMapping;
    @SerializedName("customFieldsMapping")
    private ConcurrentHashMap<String, CustomField> customFieldsMapping;

    /**
     * Starts with empty maps, so getConfig and getCustomField return null until entries are added
     * through the map getters.
     */
    public AppConfig(String appName, String logoUrl) {
        this.appName = appName;
        this.logoUrl = logoUrl;
        this.configMapping = new ConcurrentHashMap<>();
        this.customFieldsMapping = new ConcurrentHashMap<>();
    }

    /**
     * Stores the given maps as they are; if a map is null, the matching single-entry lookup throws
     * NullPointerException.
     */
    public AppConfig(String appName, String logoUrl, ConcurrentHashMap<String, String> configMapping, ConcurrentHashMap<String, CustomField> customFieldsMapping) {
        this.appName = appName;
        this.logoUrl = logoUrl;
        this.configMapping = configMapping;
        this.customFieldsMapping = customFieldsMapping;
    }

    public String getAppName() {
        return appName;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    /**
     * Returns the stored map itself rather than a copy, so puts made through it are seen by
     * getConfig.
     */
    public ConcurrentHashMap<String, String> getConfigMapping(){
        return this.configMapping;
    }

    /**
     * Returns null for an absent key; a null key throws NullPointerException because
     * ConcurrentHashMap rejects null keys.
     */
    public String getConfig(String key){
        return this.configMapping.get(key);
    }

    public ConcurrentHashMap<String, CustomField> getCustomFieldsMapping() {
        return customFieldsMapping;
    }

    /**
     * Follows the same rules as getConfig: null when the key is absent, NullPointerException for a
     * null key.
     */
    public CustomField getCustomField(String key) {
        return customFieldsMapping.get(key);
    }
}
