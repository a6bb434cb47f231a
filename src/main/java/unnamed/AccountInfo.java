/*
 * Bundles an account's login details into one Gson-serializable object that also implements
 * Session: tbId, app key, optional comId, username, password, auth token, host, SSL flag, an
 * AccessToken and a list of Segment connections. Both constructors store their arguments as given.
 * Afterwards only username and password can change. The access token is held as an AccessToken
 * object, and getAccessTokenValue reaches through it for the raw string.
 */
package unnamed;

import java.util.ArrayList;
import com.google.gson.annotations.SerializedName;

public class AccountInfo implements Session {
	@SerializedName("tbId")
	private int tbId;

	@SerializedName("appKey")
	private String appKey;

	@SerializedName("comId")
	private String comId;

	/** AccessToken object that contains access token and the time it's retrieved */
	@SerializedName("accessToken")
	private AccessToken accessToken;

	@SerializedName("username")
	private String username;

	@SerializedName("password")
	private String password;

	@SerializedName("authToken")
	private String authToken;

	@SerializedName("host")
	private String host;

	/**
	 * Serialized under "isSSLEnable" although the field is sslEnabled, so JSON producers and
	 * readers must use the annotated name.
	 */
	@SerializedName("isSSLEnable")
	private boolean sslEnabled;

	@SerializedName("connectionList")
	private ArrayList<Segment> connectionList;

	/**
	 * Leaves comId null; use the other constructor when a comId is known.
	 */
	public AccountInfo(int tbId, String appKey, AccessToken accessToken, String username, String password, String authToken, String host, boolean sslEnabled, ArrayList<Segment> connectionList) {
		this.tbId = tbId;
		this.appKey = appKey;
		this.accessToken = accessToken;
		this.username = username;
		this.password = password;
		this.authToken = authToken;
		this.host = host;
		this.sslEnabled = sslEnabled;
		// The caller's list itself is kept, not a copy, so later changes through either reference
		// are shared; getConnectionList hands back this same list.
		this.connectionList = connectionList;
	}

	public AccountInfo(int tbId, String appKey, String comId, AccessToken accessToken, String username, String password, String authToken, String host, boolean sslEnabled, ArrayList<Segment> connectionList) {
		this.tbId = tbId;
		this.appKey = appKey;
		this.comId = comId;
		this.accessToken = accessToken;
		this.username = username;
		this.password = password;
		this.authToken = authToken;
		this.host = host;
		this.sslEnabled = sslEnabled;
		this.connectionList = connectionList;
	}

	/** {@link #tbId} */
	public int getTbId() {
		return tbId;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getComId() {
		return comId;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	/**
	 * @return Access token value
	 */
	public String getAccessTokenValue() {
		// Returns null when no AccessToken is attached, instead of throwing.
		return accessToken != null ? accessToken.getToken() : null;
	}

	/** {@link #username} */
	public String getUsername() {
		return username;
	}

	/** {@link #username} */
	public void setUsername(String username) {
		this.username = username;
	}

	/** {@link #password} */
	public String getPassword() {
		return password;
	}

	/** {@link #password} */
	public void setPassword(String password) {
		this.password = password;
	}

	/** {@link #authToken} */
	public String getAuthToken() {
		return authToken;
	}

	/** {@link #host} */
	public String getHost() {
		return host;
	}

	public boolean isSslEnabled() {
		return sslEnabled;
	}

	public ArrayList<Segment> getConnectionList() {
		return connectionList;
	}

}
