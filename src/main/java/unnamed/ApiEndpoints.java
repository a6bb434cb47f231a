package unnamed;

public class ApiEndpoints {

    // Device APIs
    public static final String DEVICE_BLOCK = "api/device/block";
    public static final String DEVICE_UNBLOCK = "api/device/unblock";
    public static final String DEVICE_DISCONNECT = "api/device/disconnect";
    public static final String DEVICE_LOGOUT = "api/device/logout";

    // Push Notification APIs
    public static final String PUSH_REGISTER_TOKEN = "api/android_push/registerToken";

    // Password management APIs
    public static final String PASSWORD_CHANGE = "teamwork/public-api/password/change";


    /**
     * Already carries a query string, so any further parameters must be joined with an ampersand,
     * not a question mark.
     */
    public static final String HOME_APP = "home/app?mode=hybrid";


    // Web Apps (relative paths)
    public static final String SCHOOL_INFO = "organization/api/school/info";
    public static final String SCHOOL_LIST = "organization/api/school/list";
    public static final String WORKFLOW_APP = "workflow/app";

    // Workflow APIs
    public static final String WORKFLOW_LIST = "workflow/api/app/workflow/list";

    // Payment App APIs
    public static final String STRIPE_ONLINE_PAYMENT = "payment/api/app/transaction/payment/online/stripe";
    public static final String PAYMENT_APP_CONFIG = "payment/api/app/application/config";
    public static final String PRE_TRANSACTION_LIST = "payment/api/app/preTransaction/list";
    public static final String TRANSACTION_HISTORY_LIST = "payment/api/app/transaction/history/list";
    /**
     * Ends with a slash so that an identifier can be appended to the built URL, unlike the list
     * path above it.
     */
    public static final String TRANSACTION_HISTORY = "payment/api/app/transaction/history/";
    public static final String STRIPE_CUSTOMER_GET = "payment/api/app/stripe/customer/get";
    public static final String STRIPE_CUSTOMER_CREATE = "payment/api/app/stripe/customer/create";
    public static final String STRIPE_CUSTOMER_DELETE = "payment/api/app/stripe/customer/delete";
    public static final String STRIPE_CUSTOMER_UPDATE = "payment/api/app/stripe/customer/update";
    public static final String STRIPE_SOURCE_LIST = "payment/api/app/stripe/source/list";
    public static final String STRIPE_SOURCE_ATTACH = "payment/api/app/stripe/source/attach";
    public static final String STRIPE_SOURCE_DELETE = "payment/api/app/stripe/source/delete";
    public static final String STRIPE_SOURCE_STATUS = "payment/api/app/stripe/source/status";
    public static final String STRIPE_SOURCE_CHECK_DUPLICATE = "payment/api/app/stripe/source/checkDuplicate";
    public static final String PRE_TRANSACTION = "payment/api/app/preTransaction";
    
    // Internal API
    public static final String INTERNAL_PURCHASE_TEST = "payment/api/internal/purchase/test?token=";


    /**
     * Used only by setBaseUrl to detect and replace the scheme.
     */
    private static final String HTTP_PREFIX = "http://";
    private static final String HTTPS_PREFIX = "https://";
    /**
     * Composes the paths below, so changing it moves every one of them at once.
     */
    public static final String API_PREFIX = "api/";

    public static final String APPLICATION = API_PREFIX+"application";

    public static final String LOGIN = API_PREFIX+"login";
    public static final String LOGIN_VERIFICATION_METHOD = API_PREFIX+"login/verificationMethod";
    public static final String LOGIN_VERIFICATION = API_PREFIX+"login/verification";
    public static final String CONNECTOR =  API_PREFIX+"connector";
    public static final String USER_LOGOUT =  API_PREFIX+"user/logout";

    // User APIs
    public static final String USER =  API_PREFIX+"user";
    public static final String USER_ME =  API_PREFIX+"user/me";
    public static final String USER_UPDATE =  API_PREFIX+"user/update";
    public static final String USER_SETTING =  API_PREFIX+"user/setting";
    public static final String USER_AUTHENTICATE =  API_PREFIX+"user/authenticate";

    public static final String NETWORK =  API_PREFIX+"network";
    public static final String GROUP =  API_PREFIX+"group";
    public static final String GROUP_UPDATE =  API_PREFIX+"group/update";
    public static final String GROUP_ADD =  API_PREFIX+"group/add";
    public static final String GROUP_LEAVE =  API_PREFIX+"group/leave";
    public static final String GROUP_DELETE =  API_PREFIX+"group/delete";

    // Message APIs
    public static final String MESSAGE_RETRIEVE =  API_PREFIX+"message/retrieve";
    public static final String MESSAGE_IDS =  API_PREFIX+"message/ids";
    public static final String MESSAGE_SEND_FILE =  API_PREFIX+"message/sendFile";
    public static final String MESSAGE_SEND =  API_PREFIX+"message/sendMsg";
    public static final String MESSAGE_STATE =  API_PREFIX+"message/msgState";
    public static final String MESSAGE_RECALL =  API_PREFIX+"message/recall";

    // Device APIs
    public static final String DEVICE_LIST =  API_PREFIX+"device/list";

    /**
     * Empty until setBaseUrl runs; since it is public and non-final, code may also assign it
     * directly and skip the https rewrite.
     */
    public static String baseUrl = "";

    /**
     * The part after the hash is a fragment; setRegisterPasswordForgetPath replaces this default.
     */
    public static String registerPasswordForgetPath = "teamwork/register#password/forget";


    /**
     * Static, so one token pair is shared by every caller in the process; both start empty, not
     * null.
     */
    public static String accessToken = "";
    public static String deviceToken = "";


    // Method to set base URL
    public static void setBaseUrl(String url) {
        // Ensure the base URL is HTTPS
        String newBaseUrl = url.startsWith(HTTPS_PREFIX) ? url
                : url.startsWith(HTTP_PREFIX) ? HTTPS_PREFIX + url.substring(HTTP_PREFIX.length())
                : HTTPS_PREFIX + url;
        baseUrl = newBaseUrl;
    }


    // Method to build full URL for a given endpoint
    public static String buildUrl(String endpoint) {
        // Plain concatenation with no separator or encoding added, so the result depends on
        // baseUrl's trailing slash and on the endpoint's own query text.
        return baseUrl + endpoint;
    }

    public static void setRegisterPasswordForgetPath(String registerPasswordForgetPath) {
        ApiEndpoints.registerPasswordForgetPath = registerPasswordForgetPath;
    }

    public static String getHomeAppUrl() {
        // Builds the hybrid home page URL from baseUrl at call time rather than caching it.
        return  buildUrl(HOME_APP);
    }


}
