// Stand-in for the Stripe Android SDK's Token: the app reads it from JSON (Gson) and uses its id.
package com.stripe.android.model;

public class Token {

    private String id;

    /** For tests: a token as the billing service would answer it. */
    public Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
