/*
 * Holds the account's own user record, read through Gson from the user/me endpoint and stored by
 * UserSyncHandler. Unlike Contact, it does not extend ChatEntity, so it keeps its own tbId and has
 * no key. UserSyncHandler changes a loaded instance in place before writing it back: the property
 * and custom field maps, display name, avatar and UserConfigure. fillTemplate expands «name»
 * markers from the custom fields map the same way Contact does.
 */
package unnamed;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.google.gson.annotations.SerializedName;

public class User {
    @SerializedName("tbId")
    private int tbId;

    @SerializedName("username")
    private String username;

    @SerializedName("displayName")
    private String displayName;

    @SerializedName("avatarUrl")
    private String avatarUrl;

    @SerializedName("permissionType")
    private int permissionType;

    @SerializedName("propertiesMapping")
    private HashMap<String, String> propertiesMapping;

    @SerializedName("customFieldsMapping")
    private HashMap<String, String> customFieldsMapping;

    /**
     * Must be non-null before a provisioning sync that carries configure entries, because
     * UserSyncHandler calls through it without a check.
     */
    @SerializedName("userConfigure")
    private UserConfigure userConfigure;

    @SerializedName("requireUpdatePassword")
    private boolean requireUpdatePassword;

    public User(int tbId, String username, String displayName, String avatarUrl, int permissionType
            , HashMap<String, String> propertiesMapping, HashMap<String, String> customFieldsMapping
            , UserConfigure userConfigure, boolean requireUpdatePassword) {
        this.tbId = tbId;
        this.username = username;
        this.displayName = displayName;
        this.avatarUrl = avatarUrl;
        this.permissionType = permissionType;
        this.propertiesMapping = propertiesMapping;
        this.customFieldsMapping = customFieldsMapping;
        this.userConfigure = userConfigure;
        this.requireUpdatePassword = requireUpdatePassword;
    }

    public int getTbId() {
        return tbId;
    }

    /**
     * Username has no setter, so only the constructor or Gson sets it.
     */
    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public int getPermissionType() {
        return permissionType;
    }

    public void setPermissionType(int permissionType) {
        this.permissionType = permissionType;
    }

    public HashMap<String, String> getCustomFieldsMapping() {
        return customFieldsMapping;
    }

    public void setCustomFieldsMapping(HashMap<String, String> customFieldsMapping) {
        this.customFieldsMapping = customFieldsMapping;
    }

    public HashMap<String, String> getPropertiesMapping() {
        return propertiesMapping;
    }

    public void setPropertiesMapping(HashMap<String, String> propertiesMapping) {
        this.propertiesMapping = propertiesMapping;
    }

    public UserConfigure getUserConfigure() {
        return userConfigure;
    }

    public void setUserConfigure(UserConfigure userConfigure) {
        this.userConfigure = userConfigure;
    }

    public boolean isRequireUpdatePassword() {
        return requireUpdatePassword;
    }

    public void setRequireUpdatePassword(boolean requireUpdatePassword) {
        this.requireUpdatePassword = requireUpdatePassword;
    }


    /**
     * Replaces each «field» with the matching custom field value; returns null
     * when the template has fields but none of them is known.
     */
    public String fillTemplate(String templateValue) {
        // A null or empty template returns null, not an empty string.
        if (TextUtils.isEmpty(templateValue)) {
            return null;
        } else {
            String result = templateValue;
            // Reluctant match, so each «…» marker ends at its first closing mark.
            Pattern pattern = Pattern.compile("«.*?»");
            Matcher matcher = pattern.matcher(templateValue);
            boolean hasValue = false;
            boolean isPattern = false;
            String value;
            while (matcher.find()) {
                isPattern = isPattern || true;
                String filedMark = matcher.group(0);
                String filedName = filedMark.replace("«", "")
                        .replace("»", "");
                // customFieldsMapping must be non-null once a marker is found. An unknown field is
                // replaced by an empty string.
                value = customFieldsMapping.get(filedName);
                if (value == null) {
                    value = "";
                } else {
                    hasValue = hasValue || true;
                }
                // Quoting both sides makes regex characters in the name, and $ or \ in the value,
                // literal. replaceFirst on the running result handles a repeated marker one copy
                // per match.
                result = result.replaceFirst(Pattern.quote("«" + filedName + "»"), Matcher.quoteReplacement(value));
            }
            // With custom fields {city=Oslo}, "«city»/«zip»" gives "Oslo/". "«zip»" gives null,
            // and text with no markers is returned unchanged.
            if (isPattern && !hasValue) {
                return null;
            } else {
                return result;
            }
        }
    }
}
