/*
 * Carries one user's push notification settings: an off switch, a sound name, a text preview flag
 * and a map of groups with push turned off. The fields are public and also have getters and
 * setters. UserSyncHandler changes them in place during a provisioning sync.
 */
package unnamed;

import java.util.HashMap;
import com.google.gson.annotations.SerializedName;

/**
 * Configuration set for one user.
 */
public class UserConfigure{
    @SerializedName("pushDisable")
    public boolean pushDisable;
    @SerializedName("pushSound")
    public String pushSound;
    @SerializedName("pushTextPreview")
    public boolean pushTextPreview;
    /**
     * Keyed by group id with a long value. UserSyncHandler parses both from strings in the
     * provisioning JSON.
     */
    @SerializedName("pushDisabledGroupMapping")
    public HashMap<Integer, Long> pushDisabledGroupMapping;

    /**
     * Starts with an empty map, so entries can be added without a null check. The other
     * constructor keeps whatever map it is given, null included.
     */
    public UserConfigure() {
        this.pushDisabledGroupMapping = new HashMap<>();
    }

    public UserConfigure(boolean pushDisable, String pushSound, boolean pushTextPreview, HashMap<Integer, Long> pushDisabledGroupMapping) {
        this.pushDisable = pushDisable;
        this.pushSound = pushSound;
        this.pushTextPreview = pushTextPreview;
        this.pushDisabledGroupMapping = pushDisabledGroupMapping;
    }

    public boolean isPushDisable() {
        return pushDisable;
    }

    public void setPushDisable(boolean pushDisable) {
        this.pushDisable = pushDisable;
    }

    public String getPushSound() {
        return pushSound;
    }

    public void setPushSound(String pushSound) {
        this.pushSound = pushSound;
    }

    public boolean isPushTextPreview() {
        return pushTextPreview;
    }

    public void setPushTextPreview(boolean pushTextPreview) {
        this.pushTextPreview = pushTextPreview;
    }

    public HashMap<Integer, Long> getPushDisabledGroupMapping() {
        return pushDisabledGroupMapping;
    }

    public void setPushDisabledGroupMapping(HashMap<Integer, Long> pushDisabledGroupMapping) {
        this.pushDisabledGroupMapping = pushDisabledGroupMapping;
    }
}
