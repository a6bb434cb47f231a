/*
 * Log tag constants grouped by component for use with Logger.log; in this code only API_HELPER_TAG
 * is referenced, by ApiClient's request logging.
 */
package unnamed;

public class LogTags {

    public static final String SERVICE_TAG = "TeamworkService";

    /**
     * ApiClient logs its request lines under this tag, while their results go under ApiClient's
     * own LOG_TAG value.
     */
    public static final String API_HELPER_TAG = "TeamworkApiHelper";

    public static final String LOGIN_CLIENT_TAG = "TeamworkLoginClient";
    public static final String CONNECTION_TAG = "TBConnection";
    public static final String TCP_CONNECTION_TAG = "TBTCPConnection";
    public static final String SSL_SOCKET_TAG = "TBSSLSocket";
    public static final String HANDSHAKE_TAG = "Handshake";
    public static final String HEARTBEAT_TAG = "Heartbeat";
    public static final String TCP_SSL_HANDSHAKE_STRATEGY_TAG = "TBTCPSSLHandShakeStrategy";
    public static final String MESSAGE_DECODER_TAG = "TBMessageDecoder";
    public static final String BASE_MESSAGE_TAG = "TBBaseMessage";
    public static final String DATA_MESSAGE_TAG = "TBDataMessage";
    public static final String SESSION_DATA_TAG = "SessionData";

}
