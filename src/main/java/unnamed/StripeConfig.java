/*
 * Holds the card payment gateway settings for the stripe entry: account identifiers, charge and
 * fee amounts keyed by string, accepted card brands and countries, and display labels. fromJson
 * builds an instance from an org.json object, and PaymentConfig supplies that object after parsing
 * the gateway text. The nested AcceptCard holds the brand and country lists.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import com.google.gson.annotations.SerializedName;

public class StripeConfig {
    @SerializedName("connectId")
    private String connectId;

    @SerializedName("key")
    private String key;

    @SerializedName("chargeMapping")
    private HashMap<String, Double> chargeMapping;

    @SerializedName("feeMapping")
    private HashMap<String, Double> feeMapping;

    @SerializedName("acceptCard")
    private AcceptCard acceptCard;

    @SerializedName("acceptCardDisplayMapping")
    private HashMap<String, String> acceptCardDisplayMapping;

    public StripeConfig(String connectId, String key, HashMap<String, Double> chargeMapping,
                        HashMap<String, Double> feeMapping, AcceptCard acceptCard,
                        HashMap<String, String> acceptCardDisplayMapping) {
        this.connectId = connectId;
        this.key = key;
        this.chargeMapping = chargeMapping;
        this.feeMapping = feeMapping;
        this.acceptCard = acceptCard;
        this.acceptCardDisplayMapping = acceptCardDisplayMapping;
    }

    public String getConnectId() {
        return connectId;
    }

    public String getKey() {
        return key;
    }

    public HashMap<String, Double> getChargeMapping() {
        return chargeMapping;
    }

    public HashMap<String, Double> getFeeMapping() {
        return feeMapping;
    }

    public AcceptCard getAcceptCard() {
        return acceptCard;
    }

    public HashMap<String, String> getAcceptCardDisplayMapping() {
        return acceptCardDisplayMapping;
    }

    /**
     * Returns null only for null input. Otherwise every field is filled, with empty maps or lists
     * where the JSON lacks a section, and connectId and key default to empty strings.
     */
    public static StripeConfig fromJson(JSONObject jsonObject) {
        if (null == jsonObject) {
            return null;
        } else {
            String connectId = jsonObject.optString("connectId");
            String key = jsonObject.optString("key");
            // Reads the charge object, not chargeMapping. Each value goes through optDouble, so a
            // non-numeric value is stored as NaN.
            HashMap<String, Double> chargeMap = new HashMap<>();
            JSONObject chargeJson = jsonObject.optJSONObject("charge");
            if (null != chargeJson) {
                Iterator<String> keys = chargeJson.keys();
                while (keys.hasNext()) {
                    String key1 = String.valueOf(keys.next());
                    chargeMap.put(key1, chargeJson.optDouble(key1));
                }
            }
            // Reads the fee object the same way; a missing fee object leaves the map empty.
            HashMap<String, Double> feeMap = new HashMap<>();
            JSONObject chargeFee = jsonObject.optJSONObject("fee");
            if (null != chargeFee) {
                Iterator<String> keys = chargeFee.keys();
                while (keys.hasNext()) {
                    String key1 = String.valueOf(keys.next());
                    feeMap.put(key1, chargeFee.optDouble(key1));
                }
            }
            // Starts with two empty lists, so an object built on this path never has a null
            // AcceptCard or null lists.
            AcceptCard acceptCard = new AcceptCard();
            JSONObject acceptCardJson = jsonObject.optJSONObject("acceptCard");
            if (null != acceptCardJson) {
                //get brand list
                ArrayList<String> brandList = new ArrayList<>();
                JSONArray array = acceptCardJson.optJSONArray("brand");
                if (null != array) {
                    // A new list replaces the default only when the array has elements; an empty
                    // array leaves the empty default, which gives the same result. For example,
                    // brand [visa, amex] sets brands to [visa, amex], while countries stays empty
                    // if country is absent.
                    if (array.length() > 0) {
                        for (int i = 0 ; i < array.length(); i++) {
                            // optString converts non-string elements to text instead of skipping
                            // them.
                            String temp = array.optString(i);
                            brandList.add(temp);
                        }
                        acceptCard.setBrands(brandList);
                    }
                }
                //get country list
                ArrayList<String> countryList = new ArrayList<>();
                array = acceptCardJson.optJSONArray("country");
                if (null != array) {
                    if (array.length() > 0) {
                        for (int i = 0 ; i < array.length(); i++) {
                            String temp = array.optString(i);
                            countryList.add(temp);
                        }
                        acceptCard.setCountries(countryList);
                    }
                }
            }
            // Display labels are read as strings, keyed by the member names of the
            // acceptCardDisplay object.
            HashMap<String, String> acceptCardDisplay = new HashMap<>();
            JSONObject acceptCardDisplayJson = jsonObject.optJSONObject("acceptCardDisplay");
            if (null != acceptCardDisplayJson) {
                Iterator<String> keys = acceptCardDisplayJson.keys();
                while (keys.hasNext()) {
                    String key1 = String.valueOf(keys.next());
                    acceptCardDisplay.put(key1, acceptCardDisplayJson.optString(key1));
                }
            }
            return new StripeConfig(connectId, key, chargeMap, feeMap, acceptCard, acceptCardDisplay);
        }
    }

    /**
     * Gson would read these fields under their own names, brands and countries, whereas fromJson
     * reads the JSON arrays brand and country.
     */
    public static class AcceptCard {
        private ArrayList<String> brands;
        private ArrayList<String> countries;

        public AcceptCard() {
            this.brands = new ArrayList<>();
            this.countries = new ArrayList<>();
        }

        /**
         * Stores the lists as given; unlike the no-argument constructor, this one can leave them
         * null.
         */
        public AcceptCard(ArrayList<String> brands, ArrayList<String> countries) {
            this.brands = brands;
            this.countries = countries;
        }

        public ArrayList<String> getBrands() {
            return brands;
        }

        /**
         * Replaces the list reference instead of copying entries into the existing list.
         */
        public void setBrands(ArrayList<String> brands) {
            this.brands = brands;
        }

        public ArrayList<String> getCountries() {
            return countries;
        }

        public void setCountries(ArrayList<String> countries) {
            this.countries = countries;
        }
    }
}
