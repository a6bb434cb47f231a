/*
 * Pairs a fixed User with a size that stays -1 until setSize stores a measured value, so getSize
 * can tell "not measured" apart from a real zero.
 */
package unnamed;

/**
 * The top row of the storage screen: the signed-in user and the size of the account's files
 * (-1 until measured).
 */
public class UserStorageItem extends StorageItemMeta {
    private final User user;
    private long size = -1;

    public UserStorageItem(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
