/*
 * Holds one row of a conversation's storage breakdown by message type. The type and title are
 * fixed at construction, while size, path, count and selection are set later by whoever measures
 * and shows the row.
 */
package unnamed;

/**
 * A message-type row of a conversation's storage screen: the type, its title, the size and folder
 * of its files, its message count, and whether it is selected for clearing.
 */
public class MessageTypeItem extends StorageItemMeta {

    /**
     * Integer codes for the row's type, passed to the constructor and returned by getType. They
     * are plain ints, so any other value is accepted too.
     */
    public static class Type {
        public static final int TEXT = 1;
        public static final int STICKER = 2;
        public static final int IMAGE = 3;
        public static final int VIDEO = 4;
        public static final int OTHER = 5;
        public static final int VCARD = 6;
        public static final int REPLY = 7;
        public static final int FORWARDED_TAPP = 8;
        public static final int FORWARDED_MESSAGE = 9;
        public static final int LINK = 10;
        public static final int EVENT = 11;
    }

    private final int type;
    private final String title;
    /**
     * Size and count both start at -1, so a row not yet measured differs from one measured as
     * empty (0).
     */
    private long size = -1;
    private String path;
    private int count = -1;
    private boolean selected;

    public MessageTypeItem(int type, String title) {
        this.type = type;
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
