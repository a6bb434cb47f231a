/*
 * Keeps one process-wide HTTP configurer and one SSL configurer in static fields; both stay null
 * until set, and the setters replace them without synchronization.
 */
package unnamed;

public class ConnectionConfigHolder {

	private static HttpConnectionConfigurer httpConfigurer;
	private static SslContextConfigurer sslConfigurer;

	public static HttpConnectionConfigurer getHttpConfigurer() {
		return httpConfigurer;
	}

	public static void setHttpConfigurer(HttpConnectionConfigurer httpConfigurer) {
		ConnectionConfigHolder.httpConfigurer = httpConfigurer;
	}

	public static SslContextConfigurer getSslConfigurer() {
		return sslConfigurer;
	}

	public static void setSslConfigurer(SslContextConfigurer sslConfigurer) {
		ConnectionConfigHolder.sslConfigurer = sslConfigurer;
	}

}
