/*
 * Holds one access token with its tbId, a validity flag and the time it was last refreshed, and
 * judges expiry from those. A token counts as expired once it is marked invalid or more than one
 * day has passed since lastRefreshDate, so callers renew it through updateToken.
 */
package unnamed;

import java.util.Date;
import com.google.gson.annotations.SerializedName;

public class AccessToken {
	/**
	 * 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, i.e. one day.
	 */
	@SerializedName("ACCESS_TOKEN_EXPIRE_PERIOD")
	private static final long ACCESS_TOKEN_EXPIRE_PERIOD = 1 * 24 * 60 * 60 * 1000l; // milliseconds
	
	@SerializedName("tbId")
	private int tbId;
	
	@SerializedName("token")
	private String token;
	
	@SerializedName("isValid")
	private boolean valid;
	
	@SerializedName("lastRefreshDate")
	private long lastRefreshDate; // The time when token being updated
	
	public AccessToken(int tbId, String token) {
		this.tbId = tbId;
		this.token = token;
		// lastRefreshDate is left at 0 here, so isExpired reports true until updateToken or
		// setLastRefreshDate stores a real time.
		valid = true;
	}
	
	/** {@link #tbId} */
	public int getTbId() {
		return tbId;
	}
	
	/** {@link #token}: access token value */
	public String getToken() {
		return token;
	}
	
	public boolean isExpired() {
		long now = new Date().getTime();
		// The comparison is strict, so exactly one day after a refresh still counts as live; with
		// lastRefreshDate 0, now minus 0 far exceeds 86,400,000.
		return !valid || now - lastRefreshDate > ACCESS_TOKEN_EXPIRE_PERIOD;
	}
	
	/**{@link #valid} */
	public boolean isValid() {
		return valid;
	}
	/**{@link #valid} */
	public void setValid(boolean valid) {
		this.valid = valid;
	}
	
	/** When the token expires: its last refresh plus the expiry period. */
	public long getExpiryTime() {
		// Ignores the valid flag, so an invalidated token can still report a future expiry time.
		return lastRefreshDate + ACCESS_TOKEN_EXPIRE_PERIOD;
	}

	/** {@link #lastRefreshDate} */
	public long getLastRefreshDate() {
		return lastRefreshDate;
	}
	/** {@link #lastRefreshDate} */
	public void setLastRefreshDate(long lastRefreshDate) {
		this.lastRefreshDate = lastRefreshDate;
	}
	
	/**
	 * Update {@link #token} and {@link #lastRefreshDate}
	 * @param token	new access token
	 * @param refreshDate	new last refresh date
	 */
	public void updateToken(String token, long refreshDate) {
		this.token = token;
		lastRefreshDate = refreshDate;
	}
	
}
