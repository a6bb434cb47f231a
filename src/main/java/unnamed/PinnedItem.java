/*
 * A list item with a fixed count; buildSections starts its first header after the leading run of
 * these.
 */
package unnamed;

public class PinnedItem extends ListItem2 {

    private int count;

    public PinnedItem(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

}
