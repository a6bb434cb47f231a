/*
 * Collects handshake fields through chained setters, each storing one value and returning the same
 * builder. build() then passes every field to the HandshakeInfo constructor in a fixed positional
 * order. Fields never set keep Java defaults: null for strings, 0 for ints and false for booleans.
 * TcpConnection fills the builder from the session, device data and ConnectionOptions before it
 * creates its SSL engine. build() does not reset the builder, so a second call yields a new
 * HandshakeInfo with the same values.
 */
package unnamed;

public class HandshakeInfoBuilder {

	private String userId, clientType, deviceId, deviceModel, osVersion, appKey, sessionToken;
	private int protocolVersion, retryCount;
	private boolean keepAlive, reconnectEnabled;

	public HandshakeInfoBuilder() {
	}

	public HandshakeInfoBuilder setUserId(String userId) {
		this.userId = userId;
		return this;
	}

	public HandshakeInfoBuilder setProtocolVersion(int protocolVersion) {
		this.protocolVersion = protocolVersion;
		return this;
	}

	public HandshakeInfoBuilder setClientType(String clientType) {
		this.clientType = clientType;
		return this;
	}

	public HandshakeInfoBuilder setDeviceId(String deviceId) {
		this.deviceId = deviceId;
		return this;
	}

	public HandshakeInfoBuilder setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
		return this;
	}

	public HandshakeInfoBuilder setOsVersion(String osVersion) {
		this.osVersion = osVersion;
		return this;
	}

	public HandshakeInfoBuilder setAppKey(String appKey) {
		this.appKey = appKey;
		return this;
	}

	public HandshakeInfoBuilder setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
		return this;
	}

	public HandshakeInfoBuilder setRetryCount(int retryCount) {
		this.retryCount = retryCount;
		return this;
	}

	public HandshakeInfoBuilder setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
		return this;
	}

	public HandshakeInfoBuilder setReconnectEnabled(boolean reconnectEnabled) {
		this.reconnectEnabled = reconnectEnabled;
		return this;
	}

	public HandshakeInfo build() {
		return new HandshakeInfo(userId, protocolVersion, clientType, deviceId,
				deviceModel, osVersion, appKey, keepAlive, retryCount,
				sessionToken, reconnectEnabled);
	}
}
