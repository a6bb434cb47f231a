package unnamed;

/**
 * Base of the API answer parsers (ApiJsonParser, ApiJsonParser2); they are static helpers and
 * inherit nothing.
 */
public class BaseJsonParser {
}
