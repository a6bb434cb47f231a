package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

public class NetworkConfig2 extends BasePermissionConfig {

    /**
     * PERMISSION_* values are the keys passed to hasPermission. PROPERTY_* values are property
     * names.
     */
    @JsonKey(name = "manageUsers")
    public static final String PERMISSION_MANAGE_USERS = "MANAGE_USERS";
    @JsonKey(name = "hideInfo")
    public static final String PERMISSION_HIDE_INFO = "HIDE_INFO";
    @JsonKey(name = "viewAllInfo")
    public static final String PERMISSION_VIEW_ALL = "VIEW ALL";

    @JsonKey(name = "isCompanyNetwork")
    public static final String PROPERTY_IS_COMPANY_NETWORK = "isCompanyNetwork";

    @JsonKey(name="isGuestNetwork")
    public static final String PROPERTY_IS_GUEST_NETWORK = "isGuestNetwork";
    @JsonKey(name="createGroup")
    public static final String PERMISSION_CREATE_GROUP = "CREATE_GROUP";
    @JsonKey(name="allowIncomingMsg")
    public static final String PERMISSION_ALLOW_INCOMING_MSG = "ALLOW_INCOMING_MSG";
    @JsonKey(name="privateMessage")
    public static final String PERMISSION_SEND_PRIVATE_MSG = "SEND_PRIVATE_MSG";

    @JsonKey(name = "PROPERTY_logo")
    public static final String PROPERTY_LOGO = "logo";
    @JsonKey(name = "PROPERTY_user")
    public static final String PROPERTY_USER = "user";

    public NetworkConfig2() {
        super();
    }

    public NetworkConfig2(HashMap<Integer, String> userTypeMapping, HashMap<String, ArrayList<Integer>> userTypePermissionMapping,
                          HashMap<String, CustomField> customFieldsMapping, ArrayList<String> properties) {

        // Appends only logo and user to the caller's list in place. Reusing the list for another
        // config adds them again. The default constructor adds nothing.
        super(userTypeMapping, userTypePermissionMapping, customFieldsMapping, properties);
        properties.add(PROPERTY_LOGO);
        properties.add(PROPERTY_USER);
    }
}
