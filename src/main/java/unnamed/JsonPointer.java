package unnamed;

/**
 * An immutable parsed JSON Pointer. Each instance holds one segment and links through parent to
 * the rest of the path, ending at EMPTY.
 */
public class JsonPointer {
    /**
     * The shared instance returned for null or empty input. It is the one whose parent is null, so
     * isRoot is true for it.
     */
    protected static final JsonPointer EMPTY = new JsonPointer();

    /**
     * Rest of the pointer after this segment; null for the root instance.
     */
    protected final JsonPointer parent;

    /**
     * Full textual representation of the pointer.
     */
    protected final String pointer;

    /**
     * Array index this segment represents, or -1 if it is not an index.
     */
    protected final int index;

    /**
     * Unescaped segment name; empty for the root instance.
     */
    protected final String token;

    /*
    /**********************************************************
    /* Construction
    /**********************************************************
     */

    /**
     * Constructor for the root-level instance
     */
    protected JsonPointer() {
        parent = null;
        token = "";
        index = -1;
        pointer = "";
    }

    /**
     * pointer holds the text from this segment onward. For "/a/b", the first node holds "/a/b" and
     * its parent holds "/b".
     */
    protected JsonPointer(String fullPath, String segment, JsonPointer parent)
    {
        pointer = fullPath;
        this.parent = parent;
        token = segment;
        index = _parseIndex(segment);
    }

    /*
    /**********************************************************
    /* Factory methods
    /**********************************************************
     */

    /**
     * Factory method that parses given input and construct matching pointer
     * instance, if it represents a valid JSON Pointer: if not, a
     * {@link IllegalArgumentException} is thrown.
     *
     * @throws IllegalArgumentException Thrown if the input does not present a valid JSON Pointer
     *   expression: currently the only such expression is one that does NOT start with
     *   a slash ('/').
     */
    public static JsonPointer parse(String input) {
        // First: may have empty string as "full path"
        if (input == null || input.length() == 0) { return EMPTY; }
        // But otherwise must start with a slash
        if (input.charAt(0) != '/') { // non-empty, but not starting with slash
            throw new IllegalArgumentException("Invalid input: JSON Pointer expression must start with '/': \""+input+"\"");
        }
        // For example, "/a~1b/0" parses to the segment "a/b", followed by the segment "0" with
        // index 0.
        return _parseTail(input);
    }

    /**
     * Convenience method, alias for {@link #parse}
     *
     * @param input Method to construct JsonPointer instance from
     *
     * @return JsonPointer instance constructed, if input valid
     *
     * @throws IllegalArgumentException Thrown if the input does not present a valid JSON Pointer
     *   expression: currently the only such expression is one that does NOT start with
     *   a slash ('/').
     */
    public static JsonPointer of(String input) {
        return parse(input);
    }    

    /*
    /**********************************************************
    /* Public API
    /**********************************************************
     */

    /**
     * Method that may be called to see if this pointer "points" to
     * the root of the target JSON structure. If true, further traversal is not
     * possible; if false, it is.
     */
    public boolean isRoot() {
        return (parent == null);
    }

    /**
     * Accessor for getting a "tail" of current JSON pointer;
     * pointer instance that contains all but first segment of
     * this pointer. Useful when hierarchically traversing
     * structure (especially during depth-first traversal).
     *<p>
     * Shared instances are returned, so traversal must NOT modify
     * pointer instances in any way.
     */
    public JsonPointer getParent() {
        return parent;
    }

    /**
     * Accessor for getting low-level "raw" token, without conversion
     * to integer or such; empty for the root instance.
     */
    public String getToken() {
        return token;
    }

    /**
     * Array index this segment represents, or -1 if it is not an index.
     */
    public int getIndex() {
        return index;
    }

    /**
     * Whether this pointer has a segment token.
     */
    public boolean hasToken() {
        // The root's token is the empty string rather than null, so this is true for the root as
        // well.
        return token != null;
    }

    /**
     * Method that can be called to check if the token this pointer points to represents
     * an array index or not
     */
    public boolean isArrayIndex() {
        return index >= 0;
    }

    /**
     * Returns the rest of the pointer if this segment matches the given property name, else null.
     */
    public JsonPointer getChild(String propName) {
        // The root has no segment to match, so it never yields a child.
        if (parent == null) {
            return null;
        }
        if (token.equals(propName)) {
            return parent;
        }
        return null;
    }

    /**
     * Returns the rest of the pointer if this segment matches the given array index, else null.
     */
    public JsonPointer getChild(int index) {
        // The index check stops a request for -1 from matching a name segment, whose index is also
        // -1.
        if (index == this.index && index >= 0) {
            return parent;
        }
        return null;
    }

    /*
    /**********************************************************
    /* Standard method overrides
    /**********************************************************
     */

    @Override
    public String toString() { return pointer; }

    /**
     * Equality and hashing use only the full text, so pointers parsed from the same string are
     * equal.
     */
    @Override
    public int hashCode() { return pointer.hashCode(); }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o == null) return false;
        if (!(o instanceof JsonPointer)) return false;
        return pointer.equals(((JsonPointer) o).pointer);
    }

    /*
    /**********************************************************
    /* Internal methods
    /**********************************************************
     */

    /**
     * Method that may be called to find out whether segment of this
     * Json pointer is an Array index or not; and if it is, return
     * index value. If not, will return -1.
     *
     * @return Non-negative index value, if segment is array index; -1 if not
     */
    private final static int _parseIndex(String str) {
        final int len = str.length();
        // More than 10 digits cannot fit an int, and 10 digits are checked through a long.
        // "2147483648" gives -1, while "2147483647" gives Integer.MAX_VALUE.
        if (len == 0 || len > 10) {
            return -1;
        }
        for (int i = 0; i < len; ++i) {
            char c = str.charAt(i);
            // Any non-digit, including a sign, makes the segment a name rather than an index.
            if (c > '9' || c < '0') {
                return -1;
            }
        }
        if (len == 10) {
            long l = NumberParser.parseLong(str);
            if (l > Integer.MAX_VALUE) {
                return -1;
            }
        }
        return NumberParser.parseInt(str);
    }

    /**
     * Factory method for parsing given input and construct matching pointer object
     */
    protected static JsonPointer _parseTail(final String input) {
        final int end = input.length();

        // first char is the contextual slash, skip
        for (int i = 1; i < end; ) {
            char c = input.charAt(i);
            if (c == '/') { // common case, got a segment
                // The tail keeps its leading slash, so the recursive call sees the same shape of
                // input as this one.
                return new JsonPointer(input, input.substring(1, i),
                        _parseTail(input.substring(i)));
            }
            ++i;
            // quoting is different; offline this case
            if (c == '~' && i < end) { // possibly, quote
                return _parseQuotedTail(input, i);
            }
            // otherwise, loop on
        }

        // end of the road, no escapes
        return new JsonPointer(input, input.substring(1), EMPTY);
    }

    /**
     * Method called to parse tail of pointer path, when a potentially
     * escaped character has been seen.
     * 
     * @param input Full input for the tail being parsed
     * @param i Offset to character after tilde
     */
    protected static JsonPointer _parseQuotedTail(String input, int i) {
        final int end = input.length();
        StringBuilder sb = new StringBuilder(Math.max(16, end));
        // Copies the plain text scanned before the tilde. i > 2 means at least one character lies
        // between the slash and the tilde.
        if (i > 2) {
            sb.append(input, 1, i-1);
        }
        _appendEscape(sb, input.charAt(i++));
        while (i < end) {
            char c = input.charAt(i);
            if (c == '/') { // end is nigh!
                return new JsonPointer(input, sb.toString(),
                        _parseTail(input.substring(i)));
            }
            ++i;
            // As above, a trailing tilde is appended as a plain character.
            if (c == '~' && i < end) {
                _appendEscape(sb, input.charAt(i++));
                continue;
            }
            sb.append(c);
        }
        // end of the road, last segment
        return new JsonPointer(input, sb.toString(), EMPTY);
    }

    /**
     * Appends the unescaped form of "~0" or "~1"; any other character keeps its tilde.
     */
    private static void _appendEscape(StringBuilder sb, char c) {
        // For example, "~0" becomes "~", "~1" becomes "/", and "~2" stays "~2".
        if (c == '0') {
            c = '~';
        } else if (c == '1') {
            c = '/';
        } else {
            sb.append('~');
        }
        sb.append(c);
    }
}
