/*
 * Holds offline payment settings: an on/off flag, a description and charge amounts keyed by
 * string. An instance is built either directly or from an org.json object by fromJson.
 */
package unnamed;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;
import com.google.gson.annotations.SerializedName;

public class OfflinePayment {
    @SerializedName("enable")
    private boolean enable;

    @SerializedName("description")
    private String description;

    @SerializedName("chargeMapping")
    private HashMap<String, Double> chargeMapping;

    public OfflinePayment(boolean enable, String description, HashMap<String, Double> chargeMapping) {
        this.enable = enable;
        this.description = description;
        this.chargeMapping = chargeMapping;
    }

    public boolean isEnabled() {
        return enable;
    }

    public String getDescription() {
        return description;
    }

    public HashMap<String, Double> getChargeMapping() {
        return chargeMapping;
    }

    /**
     * Returns null for null input. Missing fields take the org.json defaults: enable is false and
     * description is empty. Each member of the charge object becomes a map entry read with
     * optDouble, so a non-numeric value becomes NaN. For example, {enable:true, charge:{card:2.5}}
     * yields an enabled payment with chargeMapping {card=2.5}; without charge the map is empty,
     * not null.
     */
    public static OfflinePayment fromJson(JSONObject jsonObject) {
        if (null == jsonObject) {
            return null;
        } else {
            boolean enable = jsonObject.optBoolean("enable");
            String description = jsonObject.optString("description");
            HashMap<String, Double> chargeMap = new HashMap<>();
            JSONObject chargeJson = jsonObject.optJSONObject("charge");
            if (null != chargeJson) {
                Iterator<String> keys = chargeJson.keys();
                while (keys.hasNext()) {
                    String key = String.valueOf(keys.next());
                    chargeMap.put(key, chargeJson.optDouble(key));
                }
            }
            return new OfflinePayment(enable, description, chargeMap);
        }
    }
}
