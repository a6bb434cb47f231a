/*
 * Immutable value holding the client's handshake fields, turned into a JSONObject by toJson and
 * into a log line by toString.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the client tells the server in the handshake (built by HandshakeInfoBuilder, in the order
 * of its build()). SslEngineImpl sends it as JSON under these field names.
 */
public class HandshakeInfo {

    private final String userId;
    private final int protocolVersion;
    private final String clientType;
    private final String deviceId;
    private final String deviceModel;
    private final String osVersion;
    private final String appKey;
    private final boolean keepAlive;
    private final int retryCount;
    private final String sessionToken;
    private final boolean reconnectEnabled;

    /**
     * The arguments are stored as given, with no checks, so any of the Strings may be null.
     */
    public HandshakeInfo(String userId, int protocolVersion, String clientType, String deviceId,
                         String deviceModel, String osVersion, String appKey, boolean keepAlive,
                         int retryCount, String sessionToken, boolean reconnectEnabled) {
        this.userId = userId;
        this.protocolVersion = protocolVersion;
        this.clientType = clientType;
        this.deviceId = deviceId;
        this.deviceModel = deviceModel;
        this.osVersion = osVersion;
        this.appKey = appKey;
        this.keepAlive = keepAlive;
        this.retryCount = retryCount;
        this.sessionToken = sessionToken;
        this.reconnectEnabled = reconnectEnabled;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // The key names are what the server reads, so renaming one here changes what is sent.
            json.put("userId", userId);
            json.put("protocolVersion", protocolVersion);
            json.put("clientType", clientType);
            json.put("deviceId", deviceId);
            json.put("deviceModel", deviceModel);
            json.put("osVersion", osVersion);
            json.put("appKey", appKey);
            json.put("keepAlive", keepAlive);
            json.put("retryCount", retryCount);
            // Without a session token the key is left out altogether.
            if (sessionToken != null) {
                json.put("sessionToken", sessionToken);
            }
            json.put("reconnectEnabled", reconnectEnabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Logged by TcpConnection: everything but the token.
     */
    @Override
    public String toString() {
        // The line carries neither sessionToken nor userId.
        return "HandshakeInfo{tbId=" + protocolVersion + ", clientType=" + clientType + ", deviceId=" + deviceId
                + ", appVersion=" + deviceModel + ", locale=" + osVersion + ", appKey=" + appKey
                + ", keepAlive=" + keepAlive + ", syncMode=" + retryCount + ", reconnect=" + reconnectEnabled + "}";
    }
}
