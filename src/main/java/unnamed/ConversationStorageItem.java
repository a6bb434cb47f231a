/*
 * A mutable row model for the storage screens. The conversation is fixed at construction. The size
 * and the count start at -1 and are filled in once measured, and the last flag marks the final
 * conversation row.
 */
package unnamed;

/**
 * A conversation row of the storage screens: the conversation (version = tbId, active = group),
 * the size of its files (-1 until measured) and its message count.
 */
public class ConversationStorageItem extends StorageItemMeta {
    private final VersionedState conversation;
    /**
     * -1 means not measured yet, so a size of 0 is a real, empty size.
     */
    private long size = -1;
    private int messageCount = -1;
    private boolean last;

    public ConversationStorageItem(VersionedState conversation) {
        this.conversation = conversation;
    }

    public VersionedState getConversation() {
        return conversation;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public boolean isLast() {
        return last;
    }

    public void setIsLastConversation(boolean last) {
        this.last = last;
    }
}
