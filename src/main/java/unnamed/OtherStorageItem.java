/*
 * Holds the storage screen's catch-all row: a display name fixed at construction, and a
 * description and size set afterwards.
 */
package unnamed;

/**
 * The "others" row of the storage screen (cache and backups), with its size (-1 until measured).
 */
public class OtherStorageItem extends StorageItemMeta {
    private final String displayName;
    /**
     * Null until setDescription is called; nothing here supplies a default text.
     */
    private String description;
    private long size = -1;

    public OtherStorageItem(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
