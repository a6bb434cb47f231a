package unnamed;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Application configuration: name, logo and key/value mappings
 */
public class AppConfig {
	@JsonKey(name = "defaultNetwork")
	public static final String KEY_DEFAULT_NETWORK = "DEFAULT_NETWORK";
	@JsonKey(name = "unreadDays")
	public static final String KEY_UNREAD_DAYS = "UNREAD_DAYS";
	@JsonKey(name = "unreadCount")
	public static final String KEY_UNREAD_COUNT = "UNREAD_COUNT";
	@JsonKey(name = "defaultGroupPermissionLevel")
	public static final String KEY_DEFAULT_GROUP_PERMISSION_LEVEL = "DEFAULT_GROUP_PERMISSION_LEVEL";
	@JsonKey(name = "defaultGroupCreatorPermissionLevel")
	public static final String KEY_DEFAULT_GROUP_CREATOR_PERMISSION_LEVEL = "DEFAULT_GROUP_CREATOR_PERMISSION_LEVEL";
	@JsonKey(name = "voiceMaxSeconds")
	public static final String KEY_VOICE_MAX_SECONDS = "VOICE_MAX_SECONDS";
	@JsonKey(name = "voiceMaxSecondsSoft")
	public static final String KEY_VOICE_MAX_SECONDS_SOFT = "VOICE_MAX_SECONDS_SOFT";
	@JsonKey(name = "maxGroupSize")
	public static final String KEY_MAX_GROUP_SIZE = "MAX_GROUP_SIZE";
	@JsonKey(name = "openGroupEnabled")
	public static final String KEY_OPEN_GROUP_ENABLED = "OPEN_GROUP_ENABLED";
	@JsonKey(name = "enableRecall")
	public static final String KEY_ENABLE_RECALL = "enableRecall";
	@JsonKey(name = "allowRecallDuration")
	public static final String KEY_ALLOW_RECALL_DURATION = "allowRecallDuration";
	@JsonKey(name = "enableSSOReverifyCredential")
	public static final String KEY_ENABLE_SSO_REVERIFY_CREDENTIAL = "enableSSOReverifyCredential";
	@JsonKey(name = "ssoReverifyCredentialPeriod")
	public static final String KEY_SSO_REVERIFY_CREDENTIAL_PERIOD = "ssoReverifyCredentialPeriod";
	@JsonKey(name = "availableModules")
	public static final String KEY_AVAILABLE_MODULES = "availableModules";
	@JsonKey(name = "changePasswordType")
	public static final String KEY_CHANGE_PASSWORD_TYPE = "CHANGE_PWD_TYPE";
	@JsonKey(name = "enableDisplayOfUsername")
	public static final String KEY_ENABLE_DISPLAY_OF_USERNAME = "enableDisplayOfUsername";
	@JsonKey(name = "disableSaveContactToDevice")
	public static final String KEY_DISABLE_SAVE_CONTACT_TO_DEVICE = "disableSaveContactToDevice";
	@JsonKey(name = "enableNormalUserReverifyCredential")
	public static final String KEY_ENABLE_NORMAL_USER_REVERIFY_CREDENTIAL = "enableNormalUserReverifyCredential";
	@JsonKey(name = "normalUserReverifyCredentialPeriod")
	public static final String KEY_NORMAL_USER_REVERIFY_CREDENTIAL_PERIOD = "normalUserReverifyCredentialPeriod";
	@JsonKey(name = "PWD_STRENGTH_ENABLE")
	public static final String KEY_PWD_STRENGTH_ENABLE = "PWD_STRENGTH_ENABLE";
	@JsonKey(name = "PWD_MIN_LENGTH")
	public static final String KEY_PWD_MIN_LENGTH = "PWD_MIN_LENGTH";
	@JsonKey(name = "PWD_MIN_NUM")
	public static final String KEY_PWD_MIN_NUM = "PWD_MIN_NUM";
	@JsonKey(name = "PWD_MIN_LC")
	public static final String KEY_PWD_MIN_LC = "PWD_MIN_LC";
	@JsonKey(name = "PWD_MIN_UC")
	public static final String KEY_PWD_MIN_UC = "PWD_MIN_UC";
	@JsonKey(name = "PWD_MIN_SYMB")
	public static final String KEY_PWD_MIN_SYMB = "PWD_MIN_SYMB";
	@JsonKey(name = "userTitleFormat")
	public static final String KEY_USER_TITLE_FORMAT = "userTitleFormat";

    @JsonKey(name = "appName")
    private String appName;
    @JsonKey(name = "logoUrl")
    private String logoUrl;
    @JsonKey(name = "configMapping")
    private ConcurrentHashMap<String, String> configMapping;
    @JsonKey(name = "customFieldsMapping")
    private ConcurrentHashMap<String, CustomField> customFieldsMapping;

    /**
     * Both maps start empty, never null, so getConfig and getCustomField return null for an
     * unknown key instead of failing on a missing map.
     */
    public AppConfig(String appName, String logoUrl) {
        this.appName = appName;
        this.logoUrl = logoUrl;
        this.configMapping = new ConcurrentHashMap<>();
        this.customFieldsMapping = new ConcurrentHashMap<>();
    }

    /**
     * The maps are stored as given, not copied. A null map here makes getConfig and getCustomField
     * throw.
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
     * Returns the live map, so changes made through it are seen by getConfig.
     */
    public ConcurrentHashMap<String, String> getConfigMapping(){
        return this.configMapping;
    }

    /**
     * ConcurrentHashMap rejects null keys, so a null key throws NullPointerException. A missing
     * key returns null.
     */
    public String getConfig(String key){
        return this.configMapping.get(key);
    }

    public ConcurrentHashMap<String, CustomField> getCustomFieldsMapping() {
        return customFieldsMapping;
    }

    public CustomField getCustomField(String key) {
        return customFieldsMapping.get(key);
    }
}
