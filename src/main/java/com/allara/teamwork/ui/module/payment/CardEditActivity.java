/*
 * Shows one saved payment card and lets the user make it the default payment source or delete it.
 * onCreate reads the session info and the card from the launching intent and stores them in
 * fields. setupUI fills the card views and wires the two buttons, and each button's handler reads
 * those same fields. updateCustomer and deleteCard each send one POST on the io scheduler and
 * handle the outcome on the main thread. On success each returns a RESULT_OK intent and finishes;
 * on failure it shows an error and stays open.
 */
package com.allara.teamwork.ui.module.payment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.stripe.android.model.Card;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.rxkotlin.DisposableKt;
import io.reactivex.schedulers.Schedulers;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import unnamed.ApiClient;
import unnamed.ApiEndpoints;
import unnamed.ApiError;
import unnamed.ApiResponse;
import unnamed.CardUtils;
import unnamed.PaymentCustomer;
import unnamed.PaymentFormatter;
import com.allara.teamwork.R;
import unnamed.AccountInfo;
import unnamed.SessionPreferences;

/**
 * Fields are set in onCreate before setupUI runs, and the click handlers read them later.
 */
public final class CardEditActivity extends PaymentBaseActivity {
    /**
     * The single Companion instance is created in the static block after the three key strings are
     * assigned.
     */
    public static final Companion Companion;
    @NotNull
    private static String EXTRA_CARD;
    @NotNull
    private static String EXTRA_PAYMENT_CUSTOMER;
    /**
     * The key string is "EXTRA_DELETE_CARD", so callers should read the result through
     * getEXTRA_DELETE_CARD_ID rather than by its name.
     */
    @NotNull
    private static String EXTRA_DELETE_CARD_ID;
    /**
     * Holds the appKey and access token sent with both payment requests.
     */
    private AccountInfo sessionInfo;
    /**
     * The card being shown; both handlers use this field, not a fresh copy.
     */
    private Card card;
    /**
     * Maps a view id to the view found for it, so repeated lookups skip findViewById.
     */
    private HashMap<Integer, View> viewCache;
    /**
     * Holds the title, resolved once and then reused.
     */
    @NotNull
    private final Lazy<String> activityTitle$delegate;
    
    static {
        CardEditActivity.EXTRA_CARD = "EXTRA_CARD";
        CardEditActivity.EXTRA_PAYMENT_CUSTOMER = "EXTRA_PAYMENT_CUSTOMER";
        CardEditActivity.EXTRA_DELETE_CARD_ID = "EXTRA_DELETE_CARD";
        Companion = new Companion();
    }
    
    public CardEditActivity() {
        // The string resource is read only on the first getActivityTitle call, through
        // ActivityTitleProvider.
        this.activityTitle$delegate = LazyKt.lazy(new ActivityTitleProvider());
    }
    
    @Override
    protected void onCreate(@Nullable final Bundle bundle) {
        super.onCreate(bundle);
        final AccountInfo info = SessionPreferences.getCurrentSessionInfo(this.getApplicationContext());
        // Without a session nothing below runs, so no layout is set and the buttons are never
        // wired.
        if (info == null) {
            return;
        }
        this.sessionInfo = info;
        final String cardJson;
        // Only a non-empty string is parsed; an empty one leaves card null, and the check below
        // then stops setup.
        if ((cardJson = this.getIntent().getStringExtra(Companion.getEXTRA_CARD())).length() > 0) {
            final Card parsedCard = Card.fromString(cardJson);
            if (parsedCard == null) {
                return;
            }
            this.card = parsedCard;
        }
        // Needed because setupUI and both requests use card directly.
        if (this.card == null) {
            return;
        }
        this.setContentView(R.layout.card_edit_activity);
        this.setupToolbar();
        this.setupUI();
    }
    
    private final void setupUI() {
        final TextView textView = (TextView)this.findCachedViewById(R.id.cardNumberView);
        final String brand = this.card.getBrand();
        // For brand "Visa" the text starts "Visa" plus two spaces, then the masked last four
        // digits from PaymentFormatter.
        final StringBuilder numberText = new StringBuilder().append(brand).append("  ");
        final PaymentFormatter formatter = PaymentFormatter.INSTANCE;
        textView.setText(numberText.append(formatter.maskLast4(this.card.getLast4())).toString());
        final TextView textView2 = (TextView)this.findCachedViewById(R.id.cardExpiryDateView);
        final String expiryMonth = String.valueOf(this.card.getExpMonth());
        // The month is not zero-padded, so month 3 gives "3/" followed by getExpYear as returned.
        final StringBuilder expiryText = new StringBuilder().append(expiryMonth).append("/");
        textView2.setText(expiryText.append(this.card.getExpYear()).toString());
        final ImageView imageView = (ImageView)this.findCachedViewById(R.id.cardBrandView);
        final Map<String, Integer> cardIcons = CardUtils.CARD_ICONS;
        // A brand missing from CARD_ICONS gives null, which clears the image instead of keeping an
        // old one.
        final Integer iconRes = cardIcons.get(this.card.getBrand());
        Drawable drawable;
        if (iconRes != null) {
            final int intValue = iconRes;
            drawable = ContextCompat.getDrawable((Context)this, intValue);
        }
        else {
            drawable = null;
        }
        imageView.setImageDrawable(drawable);
        ((FrameLayout)this.findCachedViewById(R.id.defaultButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                updateCustomer(card);
            }
        });
        ((FrameLayout)this.findCachedViewById(R.id.deleteButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                final CardEditActivity activity = CardEditActivity.this;
                final String string = CardEditActivity.this.getString(R.string.Alert_Delete_Card);
                // The delete request runs only through the callback passed to showConfirmDialog,
                // never straight from the click.
                activity.showConfirmDialog(string, new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        deleteCard(card);
                        return Unit.INSTANCE;
                    }
                });
            }
        });
    }
    
    private final void updateCustomer(final Card card) {
        // Each result path below calls hideProgress, so the indicator is always removed whether
        // the request succeeds or fails.
        this.showProgress(this.getString(R.string.msg_updating_default_card));
        // The subscription goes into the base class's disposables, so that container decides when
        // an unfinished request is dropped.
        DisposableKt.addTo(Observable.create(new ObservableOnSubscribe<PaymentCustomer>() {
            @Override
            public final void subscribe(@NotNull final ObservableEmitter<PaymentCustomer> observableEmitter) {
                try {
                    // clientType is always the string "1". The value of card.getId() is sent as
                    // defaultSourceId.
                    final HashMap<String, Object> hashMap = MapsKt.hashMapOf(new Pair<String, Object>("appKey", sessionInfo.getAppKey()), new Pair<String, Object>("clientType", "1"), new Pair<String, Object>("appToken", sessionInfo.getAccessTokenValue()), new Pair<String, Object>("defaultSourceId", card.getId()));
                    // ApiClient.post is called inside subscribe, which runs on the io thread
                    // because of subscribeOn below.
                    final ApiResponse post = ApiClient.post(ApiEndpoints.buildUrl("payment/api/app/stripe/customer/update"), (Map)hashMap);
                    if (post != null && post.isSuccess()) {
                        final JSONObject json = post.getData();
                        JSONObject optJSONObject;
                        if (json != null) {
                            // The customer comes from a nested "data" object inside the response
                            // data; if either is absent, fromJson gets null.
                            optJSONObject = json.optJSONObject("data");
                        }
                        else {
                            optJSONObject = null;
                        }
                        final PaymentCustomer paymentCustomer = PaymentCustomer.Companion.fromJson(optJSONObject);
                        if (paymentCustomer == null) {
                            // A reply that parses to no customer counts as a failure, even when
                            // isSuccess was true.
                            throw new PaymentAPIError(null);
                        }
                        observableEmitter.onNext(paymentCustomer);
                        observableEmitter.onComplete();
                    }
                    else {
                        ApiError error = null;
                        // A null response gives a PaymentAPIError with a null error.
                        if (post != null) {
                            error = post.getError();
                        }
                        throw new PaymentAPIError(error);
                    }
                }
                catch (Exception ex) {
                    // Every exception, including the PaymentAPIError thrown above, reaches the
                    // error consumer instead of escaping subscribe.
                    observableEmitter.onError(ex);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<PaymentCustomer>() {
            @Override
            public final void accept(@NotNull final PaymentCustomer paymentCustomer) {
                hideProgress();
                final CardEditActivity activity = CardEditActivity.this;
                final String string = getString(R.string.Update_Default_Card_Success);
                activity.showToast(string);
                final Intent intent = new Intent();
                // The updated customer is returned to the caller under the EXTRA_PAYMENT_CUSTOMER
                // key.
                intent.putExtra(CardEditActivity.Companion.getEXTRA_PAYMENT_CUSTOMER(), (Parcelable)paymentCustomer);
                // -1 is Activity.RESULT_OK.
                CardEditActivity.this.setResult(-1, intent);
                CardEditActivity.this.finish();
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(@NotNull final Throwable t) {
                hideProgress();
                final CardEditActivity activity = CardEditActivity.this;
                // The failure message is passed to showError together with the throwable.
                final String string = getString(R.string.Fail_To_Update_Profile);
                // the flag argument keeps its default value
                activity.showError(t, string);
            }
        }), this.getDisposables());
    }
    
    private final void deleteCard(final Card card) {
        this.showProgress(this.getString(R.string.msg_deleting_card));
        DisposableKt.addTo(Observable.create(new ObservableOnSubscribe<ApiResponse>() {
            @Override
            public final void subscribe(@NotNull final ObservableEmitter<ApiResponse> observableEmitter) {
                try {
                    // The value of card.getId() is sent as sourceId. It is also returned to the caller
                    // after a successful delete.
                    final HashMap<String, Object> hashMap = MapsKt.hashMapOf(new Pair<String, Object>("appKey", sessionInfo.getAppKey()), new Pair<String, Object>("clientType", "1"), new Pair<String, Object>("appToken", sessionInfo.getAccessTokenValue()), new Pair<String, Object>("sourceId", card.getId()));
                    // Same request shape as updateCustomer, sent to the delete endpoint.
                    final ApiResponse post = ApiClient.post(ApiEndpoints.buildUrl("payment/api/app/stripe/source/delete"), (Map)hashMap);
                    if (post != null && post.isSuccess()) {
                        // The response is emitted only to signal success; the consumer does not
                        // read its contents.
                        observableEmitter.onNext(post);
                        observableEmitter.onComplete();
                    }
                    else {
                        ApiError error = null;
                        if (post != null) {
                            error = post.getError();
                        }
                        throw new PaymentAPIError(error);
                    }
                }
                catch (Exception ex) {
                    observableEmitter.onError(ex);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<ApiResponse>() {
            @Override
            public final void accept(@NotNull final ApiResponse apiResponse) {
                hideProgress();
                final CardEditActivity activity = CardEditActivity.this;
                final String string = getString(R.string.Delete_Card_Success);
                activity.showToast(string);
                final Intent intent = new Intent();
                // Sends back the deleted card's id so the caller can drop it from its own list.
                intent.putExtra(CardEditActivity.Companion.getEXTRA_DELETE_CARD_ID(), card.getId());
                CardEditActivity.this.setResult(-1, intent);
                CardEditActivity.this.finish();
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(@NotNull final Throwable t) {
                hideProgress();
                final CardEditActivity activity = CardEditActivity.this;
                // Uses the same failure string as updateCustomer.
                final String string = getString(R.string.Fail_To_Update_Profile);
                // the flag argument keeps its default value
                activity.showError(t, string);
            }
        }), this.getDisposables());
    }
    
    @Override
    public View findCachedViewById(final int n) {
        // The map is created on first use and cleared by clearCachedViews.
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }
        View view;
        // A null from findViewById is stored too, but get then returns null again, so a missing id
        // is looked up again on every call.
        if ((view = this.viewCache.get(n)) == null) {
            view = this.findViewById(n);
            this.viewCache.put(n, view);
        }
        return view;
    }
    
    @NotNull
    @Override
    public String getActivityTitle() {
        final Lazy<String> activityTitle = this.activityTitle$delegate;
        return activityTitle.getValue();
    }
    
    @Override
    public void clearCachedViews() {
        // Calling this before the first lookup does nothing, because the map is created lazily.
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }
    
    /**
     * Function0 passed to LazyKt.lazy; super(0) declares a function that takes no arguments.
     */
    final class ActivityTitleProvider extends Lambda<String> implements Function0<String>
    {
        ActivityTitleProvider() {
            super(0);
        }
        
        @Override
        public final String invoke() {
            return CardEditActivity.this.getString(R.string.title_card_details);
        }
    }
    
    /**
     * Static getters for the intent and result keys, so callers and this class use the same
     * strings.
     */
    public static final class Companion
    {
        private Companion() {
        }
        
        @NotNull
        public static String getEXTRA_CARD() {
            return CardEditActivity.EXTRA_CARD;
        }
        
        @NotNull
        public static String getEXTRA_PAYMENT_CUSTOMER() {
            return CardEditActivity.EXTRA_PAYMENT_CUSTOMER;
        }
        
        @NotNull
        public static String getEXTRA_DELETE_CARD_ID() {
            return CardEditActivity.EXTRA_DELETE_CARD_ID;
        }
    }
}
