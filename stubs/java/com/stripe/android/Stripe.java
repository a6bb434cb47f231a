// Stand-in for the Stripe Android SDK's Stripe client (a billing service, not rebuilt here). It
// makes no network call: every source and token it is asked to create is declined (null), unless a
// test has handed in the answer through setSourceAnswer / setTokenAnswer.
package com.stripe.android;

import android.content.Context;

import com.stripe.android.model.Card;
import com.stripe.android.model.Source;
import com.stripe.android.model.SourceParams;
import com.stripe.android.model.Token;

public class Stripe {

    private static Source sourceAnswer;
    private static Token tokenAnswer;

    private String defaultPublishableKey;

    public Stripe(Context context) {
    }

    /** For tests only: the source that createSourceSynchronous answers with (null declines). */
    public static void setSourceAnswer(Source source) {
        sourceAnswer = source;
    }

    /** For tests only: the token that createTokenSynchronous answers with (null declines). */
    public static void setTokenAnswer(Token token) {
        tokenAnswer = token;
    }

    public void setDefaultPublishableKey(String publishableKey) {
        defaultPublishableKey = publishableKey;
    }

    /**
     * The arguments and the key are ignored and nothing is thrown, whereas the SDK sends the
     * request and throws Stripe exceptions on failure.
     */
    public Source createSourceSynchronous(SourceParams params, String publishableKey) {
        return sourceAnswer;
    }

    public Token createTokenSynchronous(Card card, String publishableKey) {
        return tokenAnswer;
    }
}
