/*
 * IOException that can carry a CallSite location and an optional detail string, which getMessage
 * appends to the base message each time it is called. Subclasses choose a protected constructor
 * and may override getDetail. getBaseMessage keeps the raw text available.
 */
package unnamed;

import java.io.IOException;

/**
 * I/O exception that can carry the location where the problem occurred.
 */
public class TeamworkIOException extends IOException
{
    static final long serialVersionUID = 123L;

    /**
     * Location where the problem occurred; may be null.
     */
    protected CallSite location;

    /*
    ///////////////////////////////////////////////////////////////////////
    // Life cycle
    //////////////////////////////////////////////////////////////////////
     */

    protected TeamworkIOException(String message, CallSite location,
                                  Throwable rootCause)
    {
        super(message);
        // initCause can succeed only once, and super(message) leaves the cause unset. Skipping it
        // for null keeps a later initCause call possible.
        if (rootCause != null) initCause(rootCause);
        this.location = location;
    }

    protected TeamworkIOException(String message) { this(message, null, null); }

    protected TeamworkIOException(String message, CallSite location) { this(message, location, null); }

    protected TeamworkIOException(String message, Throwable rootCause) { this(message, null, rootCause); }

    /**
     * With only a cause given, the base message is null and getMessage reports "N/A".
     */
    protected TeamworkIOException(Throwable rootCause) { this(null, null, rootCause); }


    /*
    ///////////////////////////////////////////////////////////////////////
    // Extended API
    //////////////////////////////////////////////////////////////////////
     */

    /**
     * Accessor for information about location where problem occurred;
     * may be null for some exceptions.
     */
    public CallSite getLocation() { return location; }

    /**
     * Accessor for getting information about the "raw" message, without
     * additional location information appended
     */
    public String getBaseMessage() { return super.getMessage(); }

    /**
     * Method that can be called to get an additional detail message to
     * further qualify actual message that gets constructed from various
     * sources.
     */
    protected String getDetail() { return null; }

    /*
    ///////////////////////////////////////////////////////////////////////
    // Overridden standard methods
    //////////////////////////////////////////////////////////////////////
     */

    /**
     * Overridden to append the detail message and location information,
     * if available.
     */
    @Override
    public String getMessage()
    {
        String msg = super.getMessage();
        // A null base message is shown as "N/A", so the composed text never starts with "null".
        if (msg == null) msg = "N/A";

        CallSite loc = getLocation();
        String detail = getDetail();
        // Without a detail or a location, the message is returned as is and no builder is
        // allocated.
        if (loc != null || detail != null) {
            StringBuilder sb = new StringBuilder(100);
            sb.append(msg);
            if (detail != null) {
                // The detail is appended directly with no separator, so it must carry its own
                // leading space or punctuation.
                sb.append(detail);
            }
            if (loc != null) {
                // Example: the message "Bad value" with a location prints as "Bad value", then a
                // new line starting " at " followed by the location's toString.
                sb.append('\n');
                sb.append(" at ");
                sb.append(loc.toString());
            }
            msg = sb.toString();
        }
        return msg;
    }

    @Override
    public String toString()
    {
        // Uses the composed message, so toString also shows the detail and the location.
        return getClass().getName()+": "+getMessage();
    }
}
