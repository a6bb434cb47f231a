// Stand-in for the Stripe Android SDK's Token: the app reads it from JSON (Gson) and uses its id.
package com.stripe.android.model;

public class Token {

    private String id;

    public String getId() {
        return id;
    }
}
