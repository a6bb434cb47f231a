// Stand-in for the Stripe Android SDK's Card: a saved card read from the server's JSON
// ({"id", "brand", "last4", "exp_month", "exp_year"}); toString gives that JSON back. The
// PREFIXES_* lists are the card networks' leading digits, which the app matches card numbers to.
package com.stripe.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Card {

    public static final String[] PREFIXES_AMERICAN_EXPRESS = {"34", "37"};
    public static final String[] PREFIXES_DISCOVER = {"60", "64", "65"};
    public static final String[] PREFIXES_JCB = {"35"};
    public static final String[] PREFIXES_DINERS_CLUB = {"300", "301", "302", "303", "304", "305", "309", "36", "38", "39"};
    public static final String[] PREFIXES_VISA = {"4"};
    public static final String[] PREFIXES_MASTERCARD = {"22", "23", "24", "25", "26", "27", "51", "52", "53", "54", "55"};

    private String id;
    private String number;
    private String cvc;
    private String brand;
    private String last4;
    private Integer expMonth;
    private Integer expYear;

    public Card() {
    }

    /** A card typed in by the user (AddCardActivity), before any server has seen it. */
    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
        this.last4 = number != null && number.length() >= 4 ? number.substring(number.length() - 4) : null;
    }

    public static Card fromString(String jsonString) {
        try {
            return fromJson(new JSONObject(jsonString));
        } catch (JSONException e) {
            return null;
        }
    }

    public static Card fromJson(JSONObject json) {
        if (json == null || json.optString("id", null) == null) {
            return null;
        }
        Card card = new Card();
        card.id = json.optString("id", null);
        card.brand = json.optString("brand", null);
        card.last4 = json.optString("last4", null);
        if (json.has("exp_month")) card.expMonth = json.optInt("exp_month");
        if (json.has("exp_year")) card.expYear = json.optInt("exp_year");
        return card;
    }

    public String getId() {
        return id;
    }

    /**
     * A card typed in here has no brand, whereas the Stripe SDK's getBrand works one out from the
     * number's prefix.
     */
    public String getBrand() {
        return brand;
    }

    public String getLast4() {
        return last4;
    }

    public Integer getExpMonth() {
        return expMonth;
    }

    public void setExpMonth(Integer expMonth) {
        this.expMonth = expMonth;
    }

    public Integer getExpYear() {
        return expYear;
    }

    public void setExpYear(Integer expYear) {
        this.expYear = expYear;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id).put("brand", brand).put("last4", last4)
                    .putOpt("exp_month", expMonth).putOpt("exp_year", expYear);
        } catch (JSONException e) {
            return "{}";
        }
        return json.toString();
    }
}
