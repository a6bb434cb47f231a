/*
 * Parses a respondent object from JSON into a RoutingIds pair, taking user ids from the "user"
 * array and network ids from the "network" array, in source order.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RespondentInfo extends RoutingIds {

    public RespondentInfo(ArrayList<Integer> userIds, ArrayList<Integer> networkIds) {
        super(userIds, networkIds);
    }

    /**
     * Returns null for null input. An absent array gives an empty list, and optInt reads any
     * element that is not a number as 0, so ["a", 4] becomes [0, 4].
     */
    public static RespondentInfo fromJson(JSONObject jobject) {
        RespondentInfo result = null;
        if (jobject != null) {

            ArrayList<Integer> userIds = new ArrayList<>();
            JSONArray juserId_arr = jobject.optJSONArray("user");
            if (juserId_arr != null && juserId_arr.length() > 0) {
                for (int i = 0; i < juserId_arr.length(); i++) {
                    final int userId = juserId_arr.optInt(i);
                    userIds.add(userId);
                }
            }
            ArrayList<Integer> networkIds = new ArrayList<>();
            JSONArray jnetworkId_arr = jobject.optJSONArray("network");
            if (jnetworkId_arr != null && jnetworkId_arr.length() > 0) {
                for (int i = 0; i < jnetworkId_arr.length(); i++) {
                    final int networkId = jnetworkId_arr.optInt(i);
                    networkIds.add(networkId);
                }
            }

            result = new RespondentInfo(userIds, networkIds);
        }
        return result;
    }
}
