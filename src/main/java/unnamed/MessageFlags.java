/*
 * Five independent boolean flags for a message, all false at construction. The expandable, paging
 * and transfer state classes build on it.
 */
package unnamed;

public class MessageFlags {
    /**
     * Each flag changes only through its own setter, with no synchronization.
     */
    private boolean pinned = false;
    private boolean starred = false;
    private boolean read = false;
    private boolean hidden = false;
    private boolean muted = false;

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}
