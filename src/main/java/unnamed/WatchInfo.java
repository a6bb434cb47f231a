/*
 * Parses a watch object from JSON into a RoutingIds pair, reading user ids from "user" and network
 * ids from "network" under the same rules as RespondentInfo.fromJson.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WatchInfo extends RoutingIds {

    public WatchInfo(ArrayList<Integer> userIds, ArrayList<Integer> networkIds) {
        super(userIds, networkIds);
    }

    /**
     * A null input gives null. Both lists are always created, so callers get empty lists rather
     * than null when an array is missing, and duplicate ids are kept.
     */
    public static WatchInfo fromJson(JSONObject jwatch) {
        WatchInfo result = null;
        if (jwatch != null) {

            ArrayList<Integer> userIds = new ArrayList<>();
            JSONArray juserId_arr = jwatch.optJSONArray("user");
            if (juserId_arr != null && juserId_arr.length() > 0) {
                for (int i = 0; i < juserId_arr.length(); i++) {
                    final int userId = juserId_arr.optInt(i);
                    userIds.add(userId);
                }
            }
            ArrayList<Integer> networkIds = new ArrayList<>();
            JSONArray jnetworkId_arr = jwatch.optJSONArray("network");
            if (jnetworkId_arr != null && jnetworkId_arr.length() > 0) {
                for (int i = 0; i < jnetworkId_arr.length(); i++) {
                    final int networkId = jnetworkId_arr.optInt(i);
                    networkIds.add(networkId);
                }
            }

            result = new WatchInfo(userIds, networkIds);
        }
        return result;
    }
}
