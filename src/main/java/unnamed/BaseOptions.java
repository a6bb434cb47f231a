package unnamed;

/**
 * Base of the connection settings (ConnectionOptions); it holds nothing itself.
 */
public abstract class BaseOptions {
}
