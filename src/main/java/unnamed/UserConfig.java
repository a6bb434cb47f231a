package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Configuration for common user
 */

public class UserConfig extends BasePermissionConfig {

    /**
     * Each value is a property name. The mapping constructor appends all eight of them.
     */
    @JsonKey(name="Property_disallowSavePhotoToLocal")
    public static final String PROPERTY_DISALLOW_SAVE_PHOTO_TO_LOCAL="disallowSavePhotoToLocal";
    @JsonKey(name="Property_blockCreateGroup")
    public static final String PROPERTY_BLOCK_CREATE_GROUP="blockCreateGroup";
    @JsonKey(name="Property_showPhotoWithWatermark")
    public static final String PROPERTY_SHOW_PHOTO_WITH_WATERMARK="showPhotoWithWatermark";
    @JsonKey(name="Property_blockAppAccess")
    public static final String PROPERTY_BLOCK_APP_ACCESS="blockAppAccess";
    @JsonKey(name="Property_blockReplyToBroadcaster")
    public static final String PROPERTY_BLOCK_REPLY_TO_BROADCASTER="blockReplyToBroadcaster";
    @JsonKey(name="Property_blockPasswordChangeByHimself")
    public static final String PROPERTY_BLOCK_PASSWORD_CHANGE_BY_HIMSELF="blockPasswordChangeByHimself";
    @JsonKey(name="Property_blockUserProfileUpdateByHimself")
    public static final String PROPERTY_BLOCK_USER_PROFILE_UPDATE_BY_HIMSELF="blockUserProfileUpdateByHimself";
    @JsonKey(name="Property_blockUserProfileUpdateByHimselfExcludeProfilePic")
    public static final String PROPERTY_BLOCK_USER_PROFILE_UPDATE_EXCLUDE_PROFILE_PIC="blockUserProfileUpdateByHimselfExcludeProfilePic";

    /**
     * The properties list stays empty here. Only the mapping constructor appends names.
     */
    public UserConfig(){
        super();
    }

    public UserConfig(HashMap<Integer, String> userTypeMapping, HashMap<String, ArrayList<Integer>> userTypePermissionMapping,
                          HashMap<String, CustomField> customFieldsMapping, ArrayList<String> properties) {

        // Appends eight names to the caller's list in place, in an order that differs from the
        // declarations. Reusing one list for two configs duplicates them.
        super(userTypeMapping, userTypePermissionMapping, customFieldsMapping, properties);
        properties.add(PROPERTY_SHOW_PHOTO_WITH_WATERMARK);
        properties.add(PROPERTY_DISALLOW_SAVE_PHOTO_TO_LOCAL);
        properties.add(PROPERTY_BLOCK_USER_PROFILE_UPDATE_BY_HIMSELF);
        properties.add(PROPERTY_BLOCK_USER_PROFILE_UPDATE_EXCLUDE_PROFILE_PIC);
        properties.add(PROPERTY_BLOCK_PASSWORD_CHANGE_BY_HIMSELF);
        properties.add(PROPERTY_BLOCK_REPLY_TO_BROADCASTER);
        properties.add(PROPERTY_BLOCK_CREATE_GROUP);
        properties.add(PROPERTY_BLOCK_APP_ACCESS);

    }

}
