/*
 * A list item holding a changeable int status; buildSections stops its scan at the first one and
 * may put a "recent" header there.
 */
package unnamed;

public class StatusItem extends ListItem2 {

    private int status;

    public StatusItem(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) { this.status = status; }

    public class Status2 {

        public static final int STATE_ONE = 0;
        public static final int STATE_TWO = 1;
        public static final int STATE_THREE = 2;

    }
}
