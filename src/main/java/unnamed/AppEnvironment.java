package unnamed;

/**
 * The environment AppHolder can hold; nothing in the app sets one.
 */
public class AppEnvironment {
}
