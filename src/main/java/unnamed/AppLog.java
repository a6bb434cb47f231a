package unnamed;

/**
 * The app flow log: the same log as {@link Logger}, under the name some callers use.
 */
public class AppLog extends Logger {
}
