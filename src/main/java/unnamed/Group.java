/*
 * Holds one group record read through Gson: tbId, name, avatar URL, a deleted flag, two string
 * maps and an integer-to-integer membersList map. Its key comes from the static keyOf with a G_
 * prefix, and compareTo orders groups by name.
 */
package unnamed;

import java.util.HashMap;
import com.google.gson.annotations.SerializedName;

public class Group extends ChatEntity implements Comparable {
    @SerializedName("name")
    private String groupName;

    @SerializedName("avatarUrl")
    private String avatarUrl;

    /**
     * Read from the JSON key isDeleted. The flag is only stored and exposed; it plays no part in
     * the key or the ordering.
     */
    @SerializedName("isDeleted")
    private boolean deleted;

    @SerializedName("propertiesMapping")
    private HashMap<String, String> propertiesMapping;

    @SerializedName("customFieldsMapping")
    private HashMap<String, String> customFieldsMapping;

    @SerializedName("membersList")
    private HashMap<Integer, Integer> membersList;

    public Group(int tbId, String groupName, String avatarUrl, boolean deleted, HashMap<String, String> propertiesMapping, HashMap<String, String> customFieldsMapping, HashMap<Integer, Integer> membersList) {
        super(tbId);
        this.groupName = groupName;
        this.avatarUrl = avatarUrl;
        this.deleted = deleted;
        this.propertiesMapping = propertiesMapping;
        this.customFieldsMapping = customFieldsMapping;
        this.membersList = membersList;
    }

    @Override
    public String getKey() {
        return keyOf(tbId);
    }

    /**
     * Id 7 gives "G_7", the same value getKey returns, so a lookup key can be built from an id
     * alone.
     */
    public static String keyOf(int userID) {
        return "G_" + userID;

    }

    public String getName() {
        return groupName;
    }

    public void setName(String groupName) {
        this.groupName = groupName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public HashMap<String, String> getPropertiesMapping() {
        return propertiesMapping;
    }

    public HashMap<String, String> getCustomFieldsMapping() {
        return customFieldsMapping;
    }

    public HashMap<Integer, Integer> getMembersList() {
        return membersList;
    }

    @Override
    public int compareTo(Object anotherValue) {
        // Casts the raw argument to Group; comparing with any other type throws
        // ClassCastException.
        return compareByName((Group) anotherValue);
    }

    /**
     * Sort for groups by "Name".
     *
     * @param group another group instance for compared.
     */
    public int compareByName(Group group) {
        // Case-sensitive String order. A null name on either side throws NullPointerException.
        return groupName.compareTo(group.groupName);
    }
}
