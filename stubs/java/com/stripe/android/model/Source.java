// Stand-in for the Stripe Android SDK's Source: a payment source read from the server's JSON
// ({"id", "client_secret", "status", "redirect": {"url"}, "card": {...}}); toString gives that JSON.
package com.stripe.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Source {

    private final JSONObject json;

    private Source(JSONObject json) {
        this.json = json;
    }

    public static Source fromString(String jsonString) {
        try {
            return fromJson(new JSONObject(jsonString));
        } catch (JSONException e) {
            return null;
        }
    }

    public static Source fromJson(JSONObject json) {
        if (json == null || json.optString("id", null) == null) {
            return null;
        }
        return new Source(json);
    }

    public String getId() {
        return json.optString("id", null);
    }

    public String getClientSecret() {
        return json.optString("client_secret", null);
    }

    public String getStatus() {
        return json.optString("status", null);
    }

    public SourceRedirect getRedirect() {
        JSONObject redirect = json.optJSONObject("redirect");
        return redirect == null ? null : new SourceRedirect(redirect.optString("url", null));
    }

    public SourceCardData getSourceTypeModel() {
        JSONObject card = json.optJSONObject("card");
        return card == null ? null : new SourceCardData(card);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
