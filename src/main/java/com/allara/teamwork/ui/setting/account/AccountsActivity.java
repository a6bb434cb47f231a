package com.allara.teamwork.ui.setting.account;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import com.allara.teamwork.R;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.ui.BaseActivity;

import java.util.HashMap;

import unnamed.AccountInfo;
import unnamed.HttpResponse;
import unnamed.ErrorMessages;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Metadata;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import unnamed.ServiceLocator;
import unnamed.SessionPreferences;
import unnamed.Account;
import unnamed.User;

@Metadata(k = 1, mv = {1, 1, 8}, bv = {1, 0, 2}, d1 = "\u00006\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u000b\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\u0018\u00002\u00020\u0001B\u0005\u00a2\u0006\u0002\u0010\u0002J\u0012\u0010\u0003\u001a\u00020\u00042\b\u0010\u0005\u001a\u0004\u0018\u00010\u0006H\u0014J\u0010\u0010\u0007\u001a\u00020\b2\u0006\u0010\t\u001a\u00020\nH\u0016J\u0012\u0010\u000b\u001a\u00020\u00042\b\u0010\f\u001a\u0004\u0018\u00010\rH\u0016J\u0010\u0010\u000e\u001a\u00020\b2\u0006\u0010\u000f\u001a\u00020\u0010H\u0016J\b\u0010\u0011\u001a\u00020\u0004H\u0002\u00a8\u0006\u0012", d2 = {"Lcom/allara/teamwork/ui/setting/account/AccountsActivity;", "Lcom/allara/teamwork/ui/BaseActivity;", "()V", "onCreate", "", "savedInstanceState", "Landroid/os/Bundle;", "onCreateOptionsMenu", "", "menu", "Landroid/view/Menu;", "onLogoutResponse", "apiResponse", "Lcom/allara/teamwork/base/api/BaseAPIResponse;", "onOptionsItemSelected", "item", "Landroid/view/MenuItem;", "setupActionBar", "Teamwork3.0_schoolReleaseSchool"})
public final class AccountsActivity extends BaseActivity {
    private HashMap viewCache;

    @Override
    public void onApiResponse(@Nullable HttpResponse apiResponse) {
        if (this.resumed) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    AccountsActivity.this.hideProgress();
                    if (apiResponse == null || !apiResponse.isSuccess()) {
                        String message;
                        if (apiResponse != null && apiResponse.getError() != null) {
                            int errorCode = apiResponse.getError().getMessageCode();
                            if (errorCode == 100) {
                                AlertDialog.Builder partialAgreementDialog = new AlertDialog.Builder((Context) AccountsActivity.this);
                                partialAgreementDialog.setMessage((CharSequence) AccountsActivity.this.getString(R.string.error_session_expired));
                                partialAgreementDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialogInterface, int i) {
                                        Bundle bundle = new Bundle();
                                        AccountInfo currentSessionInfo = SessionPreferences.getCurrentSessionInfo(AccountsActivity.this.getApplicationContext());
                                        User currentUser = SessionPreferences.getCurrentUser(AccountsActivity.this.getApplicationContext());
                                        if (!(currentSessionInfo == null || currentUser == null)) {
                                            currentSessionInfo.getAccessToken().setValid(false);
                                            SessionPreferences.setCurrentSessionInfo(AccountsActivity.this.getApp().getApplicationContext(), currentSessionInfo);
                                            bundle.putString("EXTRA_TB_ACCOUNT", ServiceLocator.getJsonHelper().serialize(new Account(currentUser, currentSessionInfo)));
                                            bundle.putInt("EXTRA_ACTION", 1);
                                            AccountsActivity.this.startSessionInactiveActivity(true, bundle, null);
                                        }
                                    }
                                });
                                partialAgreementDialog.setCancelable(false);
                                partialAgreementDialog.show();
                                return;
                            }
                            message = ErrorMessages.getMessageForCode(AccountsActivity.this.getApplicationContext(), apiResponse.getError());
                        } else {
                            message = AccountsActivity.this.getString(R.string.error_unknown);
                        }
                        new AlertDialog.Builder((Context) AccountsActivity.this).setMessage((CharSequence) message).setPositiveButton(R.string.button_ok, null).show();
                        return;
                    }
                    TeamworkApplication.AccountState accountState = AccountsActivity.this.getApp().getAccountState();
                    if (accountState != null) {
                        switch (accountState) {
                            case Linked:
                                Fragment findFragmentById = AccountsActivity.this.getSupportFragmentManager().findFragmentById(R.id.container);
                                if (findFragmentById != null && (findFragmentById instanceof AccountsFragment)) {
                                    ((AccountsFragment) findFragmentById).onLogoutResponse();
                                }
                                break;
                            case SessionInvalid:
                                Bundle bundle = new Bundle();
                                AccountInfo currentSessionInfo = SessionPreferences.getCurrentSessionInfo(AccountsActivity.this.getApplicationContext());
                                User currentUser = SessionPreferences.getCurrentUser(AccountsActivity.this.getApplicationContext());
                                bundle.putString("EXTRA_TB_ACCOUNT", ServiceLocator.getJsonHelper().serialize(new Account(currentUser, currentSessionInfo)));
                                bundle.putInt("EXTRA_ACTION", 1);
                                bundle.putBoolean("EXTRA_FLAG_ALERT_SESSION_INVALID", false);
                                AccountsActivity.this.startSessionInactiveActivity(true, bundle, null);
                                break;
                            case Unlinked:
                                AccountsActivity.this.startLoginActivity(true, true, null);
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(@NotNull Menu menu) {
        Intrinsics.checkParameterIsNotNull(menu, "menu");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NotNull MenuItem menuItem) {
        Intrinsics.checkParameterIsNotNull(menuItem, "item");
        switch (menuItem.getItemId()) {
            case 16908332:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_accounts);
        if (bundle == null) {
            FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
            AccountsFragment.Companion factory = AccountsFragment.Companion;
            String string = getString(R.string.Accounts);
            Intrinsics.checkExpressionValueIsNotNull(string, "getString(R.string.Accounts)");
            beginTransaction.add(R.id.container, factory.newInstance(string)).commit();
        }
        setupActionBar();
    }

    public void setupActionBar() {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowTitleEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
        }
    }

    public View findCachedViewById(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(i);
        if (view != null) {
            return view;
        }
        view = findViewById(i);
        this.viewCache.put(i, view);
        return view;
    }

    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }
}
