/*
 * Carries one int flag, set by the constructor and read back unchanged.
 */
package unnamed;

/**
 * A notice row of the chat; flag tells which notice it shows.
 */
public class SystemNoticeItem extends ChatItem {
    private int flag;

    public SystemNoticeItem(int flag) {
        this.flag = flag;
    }

    public int getFlag() {
        return flag;
    }
}
