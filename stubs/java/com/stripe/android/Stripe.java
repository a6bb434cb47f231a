// Stand-in for the Stripe Android SDK's Stripe client (a billing service, not rebuilt here). It
// makes no network call: every source it is asked to create is declined (null), unless a test has
// handed in the source to answer with through setSourceAnswer.
package com.stripe.android;

import android.content.Context;

import com.stripe.android.model.Source;
import com.stripe.android.model.SourceParams;

public class Stripe {

    private static Source sourceAnswer;

    private String defaultPublishableKey;

    public Stripe(Context context) {
    }

    /** For tests only: the source that createSourceSynchronous answers with (null declines). */
    public static void setSourceAnswer(Source source) {
        sourceAnswer = source;
    }

    public void setDefaultPublishableKey(String publishableKey) {
        defaultPublishableKey = publishableKey;
    }

    public Source createSourceSynchronous(SourceParams params, String publishableKey) {
        return sourceAnswer;
    }
}
