/*
 * Shared, mutable static timing values in milliseconds for network timeout and retry delay.
 */
package unnamed;

public class NetworkConfig
{
	public static int TIMEOUT_MS = 20000;
	public static int RETRY_DELAY_MS = 3000;
}
