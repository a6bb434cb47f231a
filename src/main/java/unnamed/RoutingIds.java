/*
 * Holds user and network id lists fixed at construction; the getters return the stored lists
 * themselves, so changes made through them alter this object's state.
 */
package unnamed;

import java.util.ArrayList;

public abstract class RoutingIds {
    private ArrayList<Integer> userIds;
    private ArrayList<Integer> networkIds;

    public RoutingIds(ArrayList<Integer> userIds, ArrayList<Integer> networkIds) {
        this.userIds = userIds;
        this.networkIds = networkIds;
    }

    public ArrayList<Integer> getUserIds() {
        return userIds;
    }

    public ArrayList<Integer> getNetworkIds() {
        return networkIds;
    }
}
