/*
 * Adds network-level permission and property names on top of the shared permission tables. The
 * PERMISSION_ strings are looked up by hasPermission. The PROPERTY_ strings name network
 * properties, and the full constructor appends two of them to the properties list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import com.google.gson.annotations.SerializedName;

public class NetworkConfig2 extends BasePermissionConfig {

    @SerializedName("manageUsers")
    public static final String PERMISSION_MANAGE_USERS = "MANAGE_USERS";
    @SerializedName("hideInfo")
    public static final String PERMISSION_HIDE_INFO = "HIDE_INFO";
    @SerializedName("viewAllInfo")
    public static final String PERMISSION_VIEW_ALL = "VIEW ALL";

    @SerializedName("isCompanyNetwork")
    public static final String PROPERTY_IS_COMPANY_NETWORK = "isCompanyNetwork";

    @SerializedName("isGuestNetwork")
    public static final String PROPERTY_IS_GUEST_NETWORK = "isGuestNetwork";
    @SerializedName("createGroup")
    public static final String PERMISSION_CREATE_GROUP = "CREATE_GROUP";
    @SerializedName("allowIncomingMsg")
    public static final String PERMISSION_ALLOW_INCOMING_MSG = "ALLOW_INCOMING_MSG";
    @SerializedName("privateMessage")
    public static final String PERMISSION_SEND_PRIVATE_MSG = "SEND_PRIVATE_MSG";

    @SerializedName("PROPERTY_logo")
    public static final String PROPERTY_LOGO = "logo";
    @SerializedName("PROPERTY_user")
    public static final String PROPERTY_USER = "user";

    /**
     * Leaves properties empty.
     */
    public NetworkConfig2() {
        super();
    }

    /**
     * properties must not be null. Because the list is stored by reference, the caller's list
     * gains logo and then user after its own entries, even if it already holds them.
     * isCompanyNetwork and isGuestNetwork are not added.
     */
    public NetworkConfig2(HashMap<Integer, String> userTypeMapping, HashMap<String, ArrayList<Integer>> userTypePermissionMapping,
                          HashMap<String, CustomField> customFieldsMapping, ArrayList<String> properties) {

        super(userTypeMapping, userTypePermissionMapping, customFieldsMapping, properties);
        properties.add(PROPERTY_LOGO);
        properties.add(PROPERTY_USER);
    }
}
