package unnamed;

/**
 * The heading above the conversations of the storage screen.
 */
public class StorageHeaderItem extends StorageItemMeta {
}
