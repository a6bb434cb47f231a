/*
 * Builds a routing rule from a JSON object by reading integer arrays under "user" and "network"
 * and handing both lists to the RoutingIds base class, which keeps them for its getters.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardRoutingRule extends RoutingIds{

    public CardRoutingRule(ArrayList<Integer> userIds, ArrayList<Integer> networkIds) {
        super(userIds, networkIds);
    }

    public static CardRoutingRule fromJson(JSONObject jsonObject) {
        // Null input gives null rather than a rule with empty lists.
        if (jsonObject == null)
            return null;

        ArrayList<Integer> userIds = new ArrayList<>();
        JSONArray userArr = jsonObject.optJSONArray("user");
        if (userArr != null && userArr.length() > 0) {
            for (int index = 0; index < userArr.length(); index++) {
                // optInt turns an entry that is not a number into 0; a missing or empty array
                // leaves the list empty, never null.
                userIds.add(userArr.optInt(index));
            }
        }

        ArrayList<Integer> networkIds = new ArrayList<>();
        JSONArray networkArr = jsonObject.optJSONArray("network");
        if (networkArr != null && networkArr.length() > 0) {
            for (int index = 0; index < networkArr.length(); index++) {
                networkIds.add(networkArr.optInt(index));
            }
        }
        return new CardRoutingRule(userIds, networkIds);
    }
}
