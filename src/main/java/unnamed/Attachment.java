/*
 * An entry in a chat list that is tied to a Message. It carries a type tag string and a read flag,
 * which starts false and is only changed through setRead. Subclasses fix the tag to one of the
 * MessageType constants.
 */
package unnamed;

public class Attachment extends ListItem {
    private String type;
    private Message message;

    private boolean read;

    public Attachment(String type, Message message) {
        super();
        this.type = type;
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public Message getMessage() {
        return message;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * Holds the type tag strings that subclasses pass to the constructor. It is an inner class,
     * but its constants are compile-time strings, so they can be read without an instance.
     */
    public class MessageType {
        public static final String MEDIA = "MEDIA";
        public static final String FILE = "FILE";
        public static final String LOCATION = "LOCATION";
        public static final String LINK = "LINK";
        public static final String BLAST = "BLAST";
    }
}
