/*
 * An immutable row model that holds the hidden-member count and the section type it is shown
 * under, both set once.
 */
package unnamed;

/**
 * A "N more" row of the message info: how many members are in none of the names shown above;
 * type 3 under Read, 2 under Delivered; a negative count shows a dash.
 */
public class CountItem extends ChatItem {
    private int count;
    private int type;

    public CountItem(int count, int type) {
        this.count = count;
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    public int getType() {
        return type;
    }
}
