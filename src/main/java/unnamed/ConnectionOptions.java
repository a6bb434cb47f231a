/*
 * Holds four mutable connection settings that TcpConnection reads: whether to use the SSL
 * transport, whether to keep a fetched server list across reconnects, and the keep-alive flag and
 * retry count copied into the handshake info. The constructor sets all four, and each setter
 * replaces one value.
 */
package unnamed;

public class ConnectionOptions extends BaseOptions
{
	private boolean useSsl;
	private boolean cacheConnectionList;
	private boolean keepAlive;
	private int retryCount;

	public ConnectionOptions(boolean useSsl, boolean cacheConnectionList, boolean keepAlive, int retryCount)
	{
		this.useSsl = useSsl;
		this.cacheConnectionList = cacheConnectionList;
		this.keepAlive = keepAlive;
		this.retryCount = retryCount;
	}

	public int getRetryCount()
	{
		return retryCount;
	}

	public void setRetryCount(int retryCount)
	{
		this.retryCount = retryCount;
	}

	public boolean isKeepAlive()
	{
		return keepAlive;
	}

	public void setKeepAlive(boolean keepAlive)
	{
		this.keepAlive = keepAlive;
	}

	public boolean isUseSsl()
	{
		return useSsl;
	}

	public void setUseSsl(boolean useSsl)
	{
		this.useSsl = useSsl;
	}

	public boolean isCacheConnectionList()
	{
		return cacheConnectionList;
	}

	public void setCacheConnectionList(boolean cacheConnectionList)
	{
		this.cacheConnectionList = cacheConnectionList;
	}

}
