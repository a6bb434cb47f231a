// Stand-in for the Stripe Android SDK's SourceRedirect: the redirect URL of a source.
package com.stripe.android.model;

public class SourceRedirect {

    private final String url;

    SourceRedirect(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
