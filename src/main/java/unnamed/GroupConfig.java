/*
 * Adds group-level permission and property names on top of the shared permission tables. The
 * PERMISSION_ strings are keys for hasPermission. The PROPERTY_ strings are names that the full
 * constructor appends to the properties list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import com.google.gson.annotations.SerializedName;

/**
 * Permission configuration for groups
 */
public class GroupConfig extends BasePermissionConfig {
    @SerializedName("updateGroup")
    public static final String PERMISSION_UPDATE = "MANAGE_UPDATE";
    @SerializedName("hideInfo")
    public static final String PERMISSION_HIDE_INFO = "HIDE_INFO";
    @SerializedName("viewAllInfo")
    public static final String PERMISSION_VIEW_ALL = "VIEW_ALL";
    @SerializedName("blockText")
    public static final String PERMISSION_BLOCK_TEXT = "BLOCK_TEXT";
    @SerializedName("blockVoice")
    public static final String PERMISSION_BLOCK_VOICE = "BLOCK_VOICE";
    @SerializedName("blockImage")
    public static final String PERMISSION_BLOCK_IMAGE = "BLOCK_IMAGE";


    @SerializedName("PROPERTY_freeToJoin")
    public static final String PROPERTY_FREE_TO_JOIN = "freeToJoin";

    @SerializedName("PROPERTY_groupPasswordEnabled")
    public static final String PROPERTY_GROUP_PASSWORD_ENABLED = "groupPasswordEnabled";

    @SerializedName("PROPERTY_logo")
    public static final String PROPERTY_LOGO = "logo";
    @SerializedName("PROPERTY_user")
    public static final String PROPERTY_USER = "user";
    @SerializedName("PROPERTY_groupCreatorId")
    public static final String PROPERTY_GROUP_CREATOR_ID="groupCreatorID";
    @SerializedName("PROPERTY_groupAdminIDs")
    public static final String PROPERTY_GROUP_ADMIN_IDS="groupAdminIDs";
    @SerializedName("PROPERTY_allowLeaveGroup")
    public static final String PROPERTY_ALLOW_LEAVE_GROUP="allowLeaveGroup";

    
    /**
     * Leaves properties empty: no property names are added on this path.
     */
    public GroupConfig() {
        super();
    }

    /**
     * properties must not be null, since names are appended to it. The list is stored by
     * reference, so the caller's own list gains logo, user, groupCreatorID, groupAdminIDs and
     * allowLeaveGroup, in that order, after any entries it already had; names already present are
     * added again. freeToJoin and groupPasswordEnabled are not appended.
     */
    public GroupConfig(HashMap<Integer, String> userTypeMapping, HashMap<String, ArrayList<Integer>> userTypePermissionMapping,
                          HashMap<String, CustomField> customFieldsMapping, ArrayList<String> properties) {

        super(userTypeMapping, userTypePermissionMapping, customFieldsMapping, properties);
        properties.add(PROPERTY_LOGO);
        properties.add(PROPERTY_USER);
        properties.add(PROPERTY_GROUP_CREATOR_ID);
        properties.add(PROPERTY_GROUP_ADMIN_IDS);
        properties.add(PROPERTY_ALLOW_LEAVE_GROUP);
    }
}
