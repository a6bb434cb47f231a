// Stand-in for the Stripe Android SDK's Token: the app reads it from JSON (Gson) and uses its id and card.
package com.stripe.android.model;

public class Token {

    private String id;
    private Card card;

    /** For tests: a token as the billing service would answer it. */
    public Token(String id) {
        this.id = id;
    }

    /** For tests: a token of the given card. */
    public Token(String id, Card card) {
        this.id = id;
        this.card = card;
    }

    public String getId() {
        return id;
    }

    public Card getCard() {
        return card;
    }
}
