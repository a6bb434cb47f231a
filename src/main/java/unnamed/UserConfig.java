/*
 * Adds user-level property names on top of the shared permission tables. The full constructor
 * appends all eight PROPERTY_ names to the properties list, which BasePermissionConfig exposes
 * through getProperties.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import com.google.gson.annotations.SerializedName;

/**
 * Configuration for common user
 */

public class UserConfig extends BasePermissionConfig {

    @SerializedName("Property_disallowSavePhotoToLocal")
    public static final String PROPERTY_DISALLOW_SAVE_PHOTO_TO_LOCAL="disallowSavePhotoToLocal";
    @SerializedName("Property_blockCreateGroup")
    public static final String PROPERTY_BLOCK_CREATE_GROUP="blockCreateGroup";
    @SerializedName("Property_showPhotoWithWatermark")
    public static final String PROPERTY_SHOW_PHOTO_WITH_WATERMARK="showPhotoWithWatermark";
    @SerializedName("Property_blockAppAccess")
    public static final String PROPERTY_BLOCK_APP_ACCESS="blockAppAccess";
    @SerializedName("Property_blockReplyToBroadcaster")
    public static final String PROPERTY_BLOCK_REPLY_TO_BROADCASTER="blockReplyToBroadcaster";
    @SerializedName("Property_blockPasswordChangeByHimself")
    public static final String PROPERTY_BLOCK_PASSWORD_CHANGE_BY_HIMSELF="blockPasswordChangeByHimself";
    @SerializedName("Property_blockUserProfileUpdateByHimself")
    public static final String PROPERTY_BLOCK_USER_PROFILE_UPDATE_BY_HIMSELF="blockUserProfileUpdateByHimself";
    @SerializedName("Property_blockUserProfileUpdateByHimselfExcludeProfilePic")
    public static final String PROPERTY_BLOCK_USER_PROFILE_UPDATE_EXCLUDE_PROFILE_PIC="blockUserProfileUpdateByHimselfExcludeProfilePic";

    /**
     * Leaves properties empty, so getProperties returns an empty list.
     */
    public UserConfig(){
        super();
    }

    /**
     * properties must not be null. Because the base class stores the list by reference, the
     * caller's list itself receives the eight names after any existing entries, and names it
     * already holds are added again. The order differs from the declaration order:
     * showPhotoWithWatermark comes first and blockAppAccess last.
     */
    public UserConfig(HashMap<Integer, String> userTypeMapping, HashMap<String, ArrayList<Integer>> userTypePermissionMapping,
                          HashMap<String, CustomField> customFieldsMapping, ArrayList<String> properties) {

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
