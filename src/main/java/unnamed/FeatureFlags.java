/*
 * Two global switches, both on by default and writable from any code.
 */
package unnamed;

public class FeatureFlags {
	public static boolean syncEnabled = true;
	public static boolean cacheEnabled = true;
}
