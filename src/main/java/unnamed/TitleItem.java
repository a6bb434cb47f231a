/*
 * Holds a title string and an int type, both fixed at construction and only read after.
 */
package unnamed;

/**
 * A section title of the message info ("Read", "Delivered"); type 3 or 2 as the states listed
 * under it.
 */
public class TitleItem extends ChatItem {
    private String title;
    private int type;

    public TitleItem(String title, int type) {
        this.title = title;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }
}
