/*
 * Statically exposes an AppEnvironment instance and forwards HTTP and SSL configurer registration
 * to the setters inherited from ConnectionConfigHolder.
 */
package unnamed;

public class AppHolder extends ConnectionConfigHolder {
    private static AppEnvironment sharedInstance;

    public static AppEnvironment getInstance() {
        return sharedInstance;
    }

    public static void register(HttpConnectionConfigurer configurer) {
        setHttpConfigurer(configurer);
    }

    public static void register(SslContextConfigurer configurer) {
        setSslConfigurer(configurer);
    }
}
