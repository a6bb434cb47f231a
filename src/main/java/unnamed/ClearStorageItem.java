package unnamed;

/**
 * The "clear storage" row of the storage screens.
 */
public class ClearStorageItem extends StorageItemMeta {
}
