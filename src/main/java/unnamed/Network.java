/*
 * Holds one network record read through Gson: tbId, name, avatar URL, two string maps and an
 * integer-to-integer membersList map. It has the same shape as Group minus the deleted flag, uses
 * an N_ key prefix and orders by name.
 */
package unnamed;

import java.util.HashMap;
import com.google.gson.annotations.SerializedName;

public class Network extends ChatEntity implements Comparable {
    @SerializedName("name")
    private String name;

    @SerializedName("avatarUrl")
    private String avatarUrl;

    @SerializedName("propertiesMapping")
    private HashMap<String, String> propertiesMapping;

    @SerializedName("customFieldsMapping")
    private HashMap<String, String> customFieldsMapping;

    /**
     * Same type and JSON key as the membersList in Group.
     */
    @SerializedName("membersList")
    private HashMap<Integer, Integer> membersList;

    public Network(int tbId, String name, String avatarUrl, HashMap<String, String> propertiesMapping, HashMap<String, String> customFieldsMapping, HashMap<Integer, Integer> membersList) {
        super(tbId);
        this.name = name;
        this.avatarUrl = avatarUrl;
        this.propertiesMapping = propertiesMapping;
        this.customFieldsMapping = customFieldsMapping;
        this.membersList = membersList;
    }

    @Override
    public String getKey() {
        return keyOf(tbId);
    }

    /**
     * Id 7 gives "N_7". The prefix keeps this key apart from a group or contact with the same id.
     */
    public static String keyOf(int userID) {
        return "N_" + userID;

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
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
        // Casts the raw argument to Network, so any other type throws ClassCastException.
        return compareByName((Network) anotherValue);
    }

    /**
     * Sort for networks by "Name".
     *
     * @param network another network instance for compared.
     */
    public int compareByName(Network network) {
        // Case-sensitive String order. A null name on either side throws NullPointerException.
        return name.compareTo(network.name);
    }
}
