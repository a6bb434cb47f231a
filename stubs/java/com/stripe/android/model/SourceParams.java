// Stand-in for the Stripe Android SDK's SourceParams: holds the values of a 3D Secure source request.
package com.stripe.android.model;

public class SourceParams {

    /**
     * Nothing reads these values back, whereas the SDK sends them as the source request.
     */
    private long amount;
    private String currency;
    private String returnUrl;
    private String cardId;
    private Card card;

    public static SourceParams createCardParams(Card card) {
        SourceParams params = new SourceParams();
        params.card = card;
        return params;
    }

    public static SourceParams createThreeDSecureParams(long amount, String currency, String returnUrl, String cardId) {
        SourceParams params = new SourceParams();
        params.amount = amount;
        params.currency = currency;
        params.returnUrl = returnUrl;
        params.cardId = cardId;
        return params;
    }
}
