package com.allara.teamwork.ui.module.payment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unnamed.AccountInfo;
import unnamed.SessionPreferences;
import unnamed.PaymentCustomer;
import com.squareup.picasso.Picasso;
import unnamed.ViewUtils;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.rxkotlin.DisposableKt;
import io.reactivex.schedulers.Schedulers;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Metadata;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import unnamed.ApiResponse;
import unnamed.ApiClient;
import unnamed.ApiUrls;
import com.allara.teamwork.R;

@Metadata(k = 1, mv = {1, 1, 8}, bv = {1, 0, 2}, d1 = "\0:\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\u000e\n\u0002\b\u0005\n\u0002\u0010\u000b\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u0002\n\u0002\b\u0003\n\u0002\u0010\r\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0004\u0018\0 \u00192\u00020\u0001:\u0001\u0019B\u0005\u00a2\u0006\u0002\u0010\u0002J\u0010\u0010\u000e\u001a\u00020\u000f2\u0006\u0010\u0010\u001a\u00020\u0004H\u0002J\u0010\u0010\u0011\u001a\u00020\n2\u0006\u0010\u0012\u001a\u00020\u0013H\u0002J\u0012\u0010\u0014\u001a\u00020\u000f2\b\u0010\u0015\u001a\u0004\u0018\u00010\u0016H\u0014J\b\u0010\u0017\u001a\u00020\u000fH\u0002J\u0010\u0010\u0018\u001a\u00020\u000f2\u0006\u0010\u0010\u001a\u00020\u0004H\u0002R\u001b\u0010\u0003\u001a\u00020\u00048VX\u0096\u0084\u0002\u00a2\u0006\f\n\u0004\b\u0007\u0010\b\u001a\u0004\b\u0005\u0010\u0006R\u000e\u0010\t\u001a\u00020\nX\u0082\u000e\u00a2\u0006\u0002\n\0R\u000e\u0010\u000b\u001a\u00020\nX\u0082\u000e\u00a2\u0006\u0002\n\0R\u000e\u0010\f\u001a\u00020\rX\u0082.\u00a2\u0006\u0002\n\0\u00a8\u0006\u001a", d2 = {
        "Lcom/allara/teamwork/ui/module/payment/AddEmailActivity;",
        "Lcom/allara/teamwork/ui/module/payment/PaymentBaseActivity;",
        "()V",
        "activityTitle",
        "",
        "getActivityTitle",
        "()Ljava/lang/String;",
        "activityTitle$delegate",
        "Lkotlin/Lazy;",
        "isAddEmail",
        "",
        "isDirect",
        "sessionInfo",
        "Lcom/allara/teamwork/base/session/SessionInfo;",
        "createCustomer",
        "",
        "_email",
        "isValidEmail",
        "email",
        "",
        "onCreate",
        "savedInstanceState",
        "Landroid/os/Bundle;",
        "setupUI",
        "updateCustomer",
        "Companion",
        "Teamwork3.0_schoolReleaseSchool"
    }
)
public final class AddEmailActivity extends PaymentBaseActivity {
    static final KProperty[] delegatedProperties = new KProperty[]{
            (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AddEmailActivity.class), "activityTitle",
                    "getActivityTitle()Ljava/lang/String;"))};
    public static final Companion Companion = new Companion(null);
    @NotNull
    private static String extraPaymentCustomer = "EXTRA_PAYMENT_CUSTOMER";
    @NotNull
    private static String extraIsDirect = "EXTRA_IS_DIRECT";
    @NotNull
    private static String extraIsAddEmail = "EXTRA_IS_ADD_EMAIL";
    private AccountInfo sessionInfo;
    private HashMap viewCache;
    @NotNull
    private final Lazy activityTitle;
    private boolean isDirect;
    private boolean isAddEmail;

    public AddEmailActivity() {


        @Metadata(k = 3, mv = {1, 1, 8}, bv = {1, 0, 2}, d1 = "\0\n\n\0\n\u0002\u0010\u000e\n\u0002\b\u0002\u0010\0\u001a\n \u0002*\u0004\u0018\u00010\u00010\u0001H\n\u00a2\u0006\u0002\b\u0003", d2 = {
                "<anonymous>", "", "kotlin.jvm.PlatformType", "invoke"
        })
        final class ActivityTitleProvider extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                return getTitle();
            }

            public final String getTitle() {
                return AddEmailActivity.this.getString(R.string.title_payment_profile);
            }

            ActivityTitleProvider() {
                super(0);
            }
        }

        activityTitle = LazyKt.lazy((Function0) new ActivityTitleProvider());
        isAddEmail = true;
    }

    public static final void setSessionInfo(final AddEmailActivity addEmailActivity, @NotNull AccountInfo sessionInfo) {
        addEmailActivity.sessionInfo = sessionInfo;
    }

    public static final void createCustomer(final AddEmailActivity addEmailActivity, @NotNull final String s) {
        addEmailActivity.createCustomer(s);
    }

    public static final void setIsAddEmail(final AddEmailActivity addEmailActivity, final boolean isAddEmail) {
        addEmailActivity.isAddEmail = isAddEmail;
    }

    public static final boolean isAddEmail(final AddEmailActivity addEmailActivity) {
        return addEmailActivity.isAddEmail;
    }

    public static final boolean isValidEmail(final AddEmailActivity addEmailActivity, @NotNull final CharSequence charSequence) {
        return addEmailActivity.isValidEmail(charSequence);
    }

    @NotNull
    public static final AccountInfo getSessionInfo(final AddEmailActivity addEmailActivity) {
        final AccountInfo sessionInfo = addEmailActivity.sessionInfo;
        if (sessionInfo == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sessionInfo");
        }
        return sessionInfo;
    }

    @NotNull
    public static final String getExtraPaymentCustomer() {
        return AddEmailActivity.extraPaymentCustomer;
    }

    public static final void updateCustomer(final AddEmailActivity addEmailActivity, @NotNull final String s) {
        addEmailActivity.updateCustomer(s);
    }

    public static final void setIsDirect(final AddEmailActivity addEmailActivity, final boolean isDirect) {
        addEmailActivity.isDirect = isDirect;
    }

    public static final boolean isDirect(final AddEmailActivity addEmailActivity) {
        return addEmailActivity.isDirect;
    }

    @NotNull
    public static final String getExtraIsDirect() {
        return AddEmailActivity.extraIsDirect;
    }

    @NotNull
    public static final String getExtraIsAddEmail() {
        return AddEmailActivity.extraIsAddEmail;
    }

    @Override
    protected void onCreate(@Nullable final Bundle bundle) {
        super.onCreate(bundle);
        this.getWindow().setSoftInputMode(20);
        final AccountInfo currentSession = SessionPreferences.getCurrentSessionInfo(this.getApplicationContext());
        if (currentSession != null) {
            this.sessionInfo = currentSession;
            final Intent intent = this.getIntent();
            this.isDirect = intent.getBooleanExtra(AddEmailActivity.Companion.getExtraIsDirect(), false);
            this.isAddEmail = intent.getBooleanExtra(AddEmailActivity.Companion.getExtraIsAddEmail(), true);
            this.setContentView(R.layout.add_email_activity);
            this.setupToolbar();
            this.setupUI();
        }
    }

    private final void setupUI() {
        final EditText editText = (EditText) this.findViewById(R.id.email_edit_text);
        final ImageView imageView = (ImageView) this.findViewById(R.id.email_image_view);
        final ViewGroup viewGroup = (ViewGroup) this.findViewById(R.id.email_submit_button);
        Picasso.with((Context) this).load(R.drawable.ic_payment_email).resize((int) ViewUtils.dpToPx((Context) this, 90.0f), (int) ViewUtils.dpToPx((Context) this, 90.0f)).centerInside().into(imageView);
        viewGroup.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                final String string = editText.getEditableText().toString();
                if (AddEmailActivity.isValidEmail(AddEmailActivity.this, (CharSequence) string)) {
                    if (AddEmailActivity.isAddEmail(AddEmailActivity.this)) {
                        AddEmailActivity.createCustomer(AddEmailActivity.this, string);
                    } else {
                        AddEmailActivity.updateCustomer(AddEmailActivity.this, string);
                    }
                }
            }
        });
    }

    private final boolean isValidEmail(final CharSequence charSequence) {
        Label_0072:
        {
            if (TextUtils.isEmpty(charSequence)) {
                final String string = this.getString(R.string.Email_Is_Empty);
                Intrinsics.checkExpressionValueIsNotNull(string, "getString(R.string.Email_Is_Empty)");
                this.showError(string);
            } else {
                if (Patterns.EMAIL_ADDRESS.matcher(charSequence).matches()) {
                    break Label_0072;
                }
                final String string2 = this.getString(R.string.Invalid_Email);
                Intrinsics.checkExpressionValueIsNotNull(string2, "getString(R.string.Invalid_Email)");
                this.showError(string2);
            }
            return false;
        }
        return true;
    }

    private final void createCustomer(final String s) {
        this.showProgress(this.getString(R.string.msg_saving_profile));
        DisposableKt.addTo((Disposable) Observable.create((ObservableOnSubscribe) new ObservableOnSubscribe() {
            @Override
            public final void subscribe(@NotNull final ObservableEmitter observableEmitter) throws Exception {
                Intrinsics.checkParameterIsNotNull(observableEmitter, "subscriber");
                try {
                    final HashMap params = MapsKt.hashMapOf(new Pair("appKey", AddEmailActivity.getSessionInfo(AddEmailActivity.this).getAppKey()), new Pair("clientType", "1"), new Pair("appToken", AddEmailActivity.getSessionInfo(AddEmailActivity.this).getAccessTokenValue()), new Pair("email", s));
                    final ApiResponse response = ApiClient.post(ApiUrls.buildUrl("payment/api/app/stripe/customer/create"), (Map) params);
                    if (response == null || !response.isSuccess()) {
                        throw new PaymentAPIError(response != null ? response.getError() : null);
                    }
                    JSONObject optJSONObject = null;
                    final JSONObject json = response.getData();
                    if (json != null) {
                        optJSONObject = json.optJSONObject("data");
                    }
                    final PaymentCustomer customer = PaymentCustomer.Companion.fromJson(optJSONObject);
                    if (customer == null) {
                        throw new PaymentAPIError(null);
                    }
                    observableEmitter.onNext(customer);
                    observableEmitter.onComplete();
                } catch (Exception ex) {
                    observableEmitter.onError((Throwable) ex);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer) new Consumer<PaymentCustomer>() {
            @Override
            public final void accept(@NotNull final PaymentCustomer paymentCustomer) {
                Intrinsics.checkParameterIsNotNull(paymentCustomer, "paymentCustomer");
                AddEmailActivity.this.hideProgress();
                Intent addFlags;
                if (AddEmailActivity.isDirect(AddEmailActivity.this)) {
                    addFlags = new Intent((Context) AddEmailActivity.this, (Class) AddCardActivity.class).addFlags(33554432);
                    addFlags.putExtra(AddCardActivity.Companion.getEXTRA_PAYMENT_CUSTOMER(), (Parcelable) paymentCustomer);
                    AddEmailActivity.this.startActivity(addFlags);
                } else {
                    addFlags = new Intent();
                    addFlags.putExtra(AddCardActivity.Companion.getEXTRA_PAYMENT_CUSTOMER(), (Parcelable) paymentCustomer);
                    AddEmailActivity.this.setResult(-1, addFlags);
                }
                AddEmailActivity.this.finish();
            }
        }, (Consumer) new Consumer<Throwable>() {
            @Override
            public final void accept(@NotNull final Throwable t) {
                Intrinsics.checkParameterIsNotNull(t, "error");
                AddEmailActivity.this.hideProgress();
                final AddEmailActivity activity = AddEmailActivity.this;
                final String string = AddEmailActivity.this.getString(R.string.Fail_To_Setup_Profile);
                Intrinsics.checkExpressionValueIsNotNull(string, "getString(R.string.Fail_To_Setup_Profile)");
                activity.showError(t, string);
            }
        }), this.getDisposables());
    }

    private final void updateCustomer(final String s) {
        this.showProgress(this.getString(R.string.msg_saving_profile));
        DisposableKt.addTo((Disposable) Observable.create((ObservableOnSubscribe) new ObservableOnSubscribe() {
            @Override
            public final void subscribe(@NotNull final ObservableEmitter observableEmitter) throws Exception {
                Intrinsics.checkParameterIsNotNull(observableEmitter, "subscriber");
                try {
                    final HashMap params = MapsKt.hashMapOf(new Pair("appKey", AddEmailActivity.getSessionInfo(AddEmailActivity.this).getAppKey()), new Pair("clientType", "1"), new Pair("appToken", AddEmailActivity.getSessionInfo(AddEmailActivity.this).getAccessTokenValue()), new Pair("email", s));
                    final ApiResponse response = ApiClient.post(ApiUrls.buildUrl("payment/api/app/stripe/customer/update"), (Map) params);
                    if (response == null || !response.isSuccess()) {
                        throw new PaymentAPIError(response != null ? response.getError() : null);
                    }
                    JSONObject optJSONObject = null;
                    final JSONObject json = response.getData();
                    if (json != null) {
                        optJSONObject = json.optJSONObject("data");
                    }
                    final PaymentCustomer customer = PaymentCustomer.Companion.fromJson(optJSONObject);
                    if (customer == null) {
                        throw new PaymentAPIError(null);
                    }
                    observableEmitter.onNext(customer);
                    observableEmitter.onComplete();
                } catch (Exception ex) {
                    observableEmitter.onError((Throwable) ex);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer) new Consumer<PaymentCustomer>() {
            @Override
            public final void accept(@NotNull final PaymentCustomer paymentCustomer) {
                Intrinsics.checkParameterIsNotNull(paymentCustomer, "paymentCustomer");
                AddEmailActivity.this.hideProgress();
                final Intent intent = new Intent();
                intent.putExtra(AddEmailActivity.Companion.getExtraPaymentCustomer(), (Parcelable) paymentCustomer);
                AddEmailActivity.this.setResult(-1, intent);
                AddEmailActivity.this.finish();
            }
        }, (Consumer) new Consumer<Throwable>() {
            @Override
            public final void accept(@NotNull final Throwable t) {
                Intrinsics.checkParameterIsNotNull(t, "error");
                AddEmailActivity.this.hideProgress();
                final AddEmailActivity activity = AddEmailActivity.this;
                final String string = AddEmailActivity.this.getString(R.string.Fail_To_Update_Profile);
                Intrinsics.checkExpressionValueIsNotNull(string, "getString(R.string.Fail_To_Update_Profile)");
                activity.showError(t, string);
            }
        }), this.getDisposables());
    }

    @Override
    public View findCachedViewById(final int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View value;
        if ((value = (View) this.viewCache.get(i)) == null) {
            value = this.findViewById(i);
            this.viewCache.put(i, value);
        }
        return value;
    }

    @NotNull
    @Override
    public String getActivityTitle() {
        return (String) this.activityTitle.getValue();
    }

    @Override
    public void clearCachedViews() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    @Metadata(k = 1, mv = {1, 1, 8}, bv = {1, 0, 2}, d1 = "\0\u0014\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\u000e\n\u0002\b\u0007\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002R\u0014\u0010\u0003\u001a\u00020\u0004X\u0086D\u00a2\u0006\b\n\0\u001a\u0004\b\u0005\u0010\u0006R\u0014\u0010\u0007\u001a\u00020\u0004X\u0086D\u00a2\u0006\b\n\0\u001a\u0004\b\b\u0010\u0006R\u0014\u0010\t\u001a\u00020\u0004X\u0086D\u00a2\u0006\b\n\0\u001a\u0004\b\n\u0010\u0006\u00a8\u0006\u000b", d2 = {
            "Lcom/allara/teamwork/ui/module/payment/AddEmailActivity$Companion;",
            "",
            "()V",
            "EXTRA_IS_ADD_EMAIL",
            "",
            "getEXTRA_IS_ADD_EMAIL",
            "()Ljava/lang/String;",
            "EXTRA_IS_DIRECT",
            "getEXTRA_IS_DIRECT",
            "EXTRA_PAYMENT_CUSTOMER",
            "getEXTRA_PAYMENT_CUSTOMER",
            "Teamwork3.0_schoolReleaseSchool"
    })
    public static final class Companion {
        @NotNull
        public final String getExtraPaymentCustomer() {
            return AddEmailActivity.getExtraPaymentCustomer();
        }

        @NotNull
        public final String getExtraIsDirect() {
            return AddEmailActivity.getExtraIsDirect();
        }

        @NotNull
        public final String getExtraIsAddEmail() {
            return AddEmailActivity.getExtraIsAddEmail();
        }

        private Companion() {
        }

        public Companion(final DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
