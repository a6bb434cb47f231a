package com.allara.teamwork.ui.setting;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;

import unnamed.ApiEndpoints;
import com.allara.teamwork.R;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Metadata;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import unnamed.SessionPreferences;

import com.allara.teamwork.ui.BaseFragment;
import com.allara.teamwork.ui.setting.security.FingerprintAuth;

/**
 * Settings menu fragment.
 * Use the [SettingFragment.Companion.newInstance] factory method to
 * create an instance of this fragment.
 */
@Metadata(k = 1, mv = {1, 1, 8}, bv = {1, 0, 2}, d1 = "\0@\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0005\u0018\0 \u00172\u00020\u0001:\u0001\u0017B\u0005\u00a2\u0006\u0002\u0010\u0002J\u0012\u0010\u0007\u001a\u00020\b2\b\u0010\t\u001a\u0004\u0018\u00010\nH\u0016J\u0012\u0010\u000b\u001a\u00020\b2\b\u0010\f\u001a\u0004\u0018\u00010\rH\u0016J(\u0010\u000e\u001a\u0004\u0018\u00010\u000f2\b\u0010\u0010\u001a\u0004\u0018\u00010\u00112\b\u0010\u0012\u001a\u0004\u0018\u00010\u00132\b\u0010\f\u001a\u0004\u0018\u00010\rH\u0016J\b\u0010\u0014\u001a\u00020\bH\u0016J\u001c\u0010\u0015\u001a\u00020\b2\b\u0010\u0016\u001a\u0004\u0018\u00010\u000f2\b\u0010\f\u001a\u0004\u0018\u00010\rH\u0016R\u0010\u0010\u0003\u001a\u0004\u0018\u00010\u0004X\u0082\u000e\u00a2\u0006\u0002\n\0R\u000e\u0010\u0005\u001a\u00020\u0006X\u0082.\u00a2\u0006\u0002\n\0\u00a8\u0006\u0018", d2 = {"Lcom/allara/teamwork/ui/setting/SettingFragment;", "Lcom/allara/teamwork/ui/BaseFragment;", "()V", "mListener", "Lcom/allara/teamwork/ui/setting/SettingNavigationListener;", "tbFingerprintManager", "Lcom/allara/teamwork/ui/setting/security/TBFingerprintManager;", "onAttach", "", "context", "Landroid/content/Context;", "onCreate", "savedInstanceState", "Landroid/os/Bundle;", "onCreateView", "Landroid/view/View;", "inflater", "Landroid/view/LayoutInflater;", "container", "Landroid/view/ViewGroup;", "onDetach", "onViewCreated", "view", "Companion", "Teamwork3.0_schoolReleaseSchool"})
public final class SettingFragment extends BaseFragment {
    public static final Companion companion = new Companion(null);
    private SettingNavigationListener listener;
    private FingerprintAuth tbFingerprintManager;
    private HashMap viewCache;

    @Nullable
    public static final SettingNavigationListener getListener$p(SettingFragment settingFragment) {
        return settingFragment.listener;
    }

    public static final void setListener$p(SettingFragment settingFragment, @Nullable SettingNavigationListener settingNavigationListener) {
        settingFragment.listener = settingNavigationListener;
    }

    public static final void setTbFingerprintManager$p(SettingFragment settingFragment, @NotNull FingerprintAuth fingerprintAuth) {
        settingFragment.tbFingerprintManager = fingerprintAuth;
    }

    @NotNull
    public static final FingerprintAuth getTbFingerprintManager$p(SettingFragment settingFragment) {
        FingerprintAuth fingerprintAuth = settingFragment.tbFingerprintManager;
        if (fingerprintAuth == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tbFingerprintManager");
        }
        return fingerprintAuth;
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        FragmentActivity activity = getActivity();
        Intrinsics.checkExpressionValueIsNotNull(activity, "activity");
        this.tbFingerprintManager = new FingerprintAuth((Context) activity);
    }

    @Override
    @Nullable
    public View onCreateView(@Nullable LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        return layoutInflater == null ? null : layoutInflater.inflate(R.layout.fragment_setting, viewGroup, false);
    }

    @Override
    public void onViewCreated(@Nullable View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        ((RelativeLayout) findCachedViewById(R.id.messageSettingButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SettingNavigationListener listener$p = SettingFragment.this.listener;
                if (listener$p != null) {
                    listener$p.onSettingSelected(SettingActivity.companion.getMessageSettingPage());
                }
            }
        });
        ((RelativeLayout) findCachedViewById(R.id.notificationSettingButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SettingNavigationListener listener$p = SettingFragment.this.listener;
                if (listener$p != null) {
                    listener$p.onSettingSelected(SettingActivity.companion.getNotificationSettingPage());
                }
            }
        });
        ((RelativeLayout) findCachedViewById(R.id.accountsButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SettingNavigationListener listener$p = SettingFragment.this.listener;
                if (listener$p != null) {
                    listener$p.onSettingSelected(SettingActivity.companion.getAccountsPage());
                }
            }
        });
        ((RelativeLayout) findCachedViewById(R.id.devicesButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SettingNavigationListener listener$p = SettingFragment.this.listener;
                if (listener$p != null) {
                    listener$p.onSettingSelected(SettingActivity.companion.getDevicesPage());
                }
            }
        });
        ((RelativeLayout) findCachedViewById(R.id.storageDetailsButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SettingNavigationListener listener$p = SettingFragment.this.listener;
                if (listener$p != null) {
                    listener$p.onSettingSelected(SettingActivity.companion.getStorageDetailsPage());
                }
            }
        });
        ((RelativeLayout) findCachedViewById(R.id.disclaimerButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SettingNavigationListener listener$p = SettingFragment.this.listener;
                if (listener$p != null) {
                    listener$p.onSettingSelected(SettingActivity.companion.getDisclaimerPage());
                }
            }
        });
        boolean hidePrivacy = false;
        CharSequence disclaimerUrl = (CharSequence) SessionPreferences.getDisclaimerUrl((Context) getActivity());
        ((LinearLayout) findCachedViewById(R.id.disclaimerLayout)).setVisibility(disclaimerUrl == null || disclaimerUrl.length() == 0 ? 8 : 0);
        ((RelativeLayout) findCachedViewById(R.id.privacyButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SettingNavigationListener listener$p = SettingFragment.this.listener;
                if (listener$p != null) {
                    listener$p.onSettingSelected(SettingActivity.companion.getPrivacyPage());
                }
            }
        });
        LinearLayout linearLayout = (LinearLayout) findCachedViewById(R.id.privacyLayout);
        String str = ApiEndpoints.accessToken;
        if (str == null || str.length() == 0) {
            hidePrivacy = true;
        }
        linearLayout.setVisibility(hidePrivacy ? 8 : 0);
        ((RelativeLayout) findCachedViewById(R.id.securityButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (SettingFragment.getTbFingerprintManager$p(SettingFragment.this).isAvailable()) {
                    FingerprintAuth tbFingerprintManager$p = SettingFragment.getTbFingerprintManager$p(SettingFragment.this);
                    FragmentManager supportFragmentManager = SettingFragment.this.getActivity().getSupportFragmentManager();
                    Intrinsics.checkExpressionValueIsNotNull(supportFragmentManager, "activity.supportFragmentManager");
                    tbFingerprintManager$p.authenticate(supportFragmentManager, new FingerprintAuth.FingerprintCallback() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onFailure() {
                        }

                        @Override
                        public void onSuccess() {
                            SettingNavigationListener listener$p = SettingFragment.this.listener;
                            if (listener$p != null) {
                                listener$p.onSettingSelected(SettingActivity.companion.getSecurityPage());
                            }
                        }
                    });
                    return;
                }
                SettingNavigationListener listener$p = SettingFragment.this.listener;
                if (listener$p != null) {
                    listener$p.onSettingSelected(SettingActivity.companion.getSecurityPage());
                }
            }
        });
        ((LinearLayout) findCachedViewById(R.id.securityLayout)).setVisibility(8);
        ((RelativeLayout) findCachedViewById(R.id.aboutButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SettingNavigationListener listener$p = SettingFragment.this.listener;
                if (listener$p != null) {
                    listener$p.onSettingSelected(SettingActivity.companion.getAboutPage());
                }
            }
        });
        ((RelativeLayout) findCachedViewById(R.id.updateButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SettingNavigationListener listener$p = SettingFragment.this.listener;
                if (listener$p != null) {
                    listener$p.onSettingSelected(SettingActivity.companion.getUpdatePage());
                }
            }
        });
        ((LinearLayout) findCachedViewById(R.id.updateLayout)).setVisibility(SessionPreferences.getLatestVersionInfo(getContext().getApplicationContext()) == null ? 8 : 0);
    }

    @Override
    public void onAttach(@Nullable Context context) {
        super.onAttach(context);
        try {
            this.listener = (SettingNavigationListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    public View findCachedViewById(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(i);
        if (view != null) {
            return view;
        }
        View view2 = getView();
        if (view2 == null) {
            return null;
        }
        view = view2.findViewById(i);
        this.viewCache.put(i, view);
        return view;
    }

    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Metadata(k = 1, mv = {1, 1, 8}, bv = {1, 0, 2}, d1 = "\0\u0018\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u000e\n\0\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002J\u000e\u0010\u0003\u001a\u00020\u00042\u0006\u0010\u0005\u001a\u00020\u0006\u00a8\u0006\u0007", d2 = {"Lcom/allara/teamwork/ui/setting/SettingFragment$Companion;", "", "()V", "newInstance", "Lcom/allara/teamwork/ui/setting/SettingFragment;", "mActionBarTitle", "", "Teamwork3.0_schoolReleaseSchool"})
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        @NotNull
        public final SettingFragment newInstance(@NotNull String mActionBarTitle) {
            Intrinsics.checkParameterIsNotNull(mActionBarTitle, "mActionBarTitle");
            SettingFragment settingFragment = new SettingFragment();
            Bundle bundle = new Bundle();
            settingFragment.title = mActionBarTitle;
            settingFragment.setArguments(bundle);
            return settingFragment;
        }
    }
}
