// Stand-in for the Stripe Android SDK's SourceCardData: the card part ("card" object) of a source.
package com.stripe.android.model;

import org.json.JSONObject;

public class SourceCardData {

    private final String brand;
    private final String last4;
    private final String threeDSecureStatus;
    private final String country;

    SourceCardData(JSONObject json) {
        brand = json.optString("brand", null);
        last4 = json.optString("last4", null);
        threeDSecureStatus = json.optString("three_d_secure", null);
        country = json.optString("country", null);
    }

    public String getBrand() {
        return brand;
    }

    public String getLast4() {
        return last4;
    }

    public String getCountry() {
        return country;
    }

    public String getThreeDSecureStatus() {
        return threeDSecureStatus;
    }
}
