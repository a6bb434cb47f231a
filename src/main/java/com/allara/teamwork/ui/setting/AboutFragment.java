package com.allara.teamwork.ui.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

import com.allara.teamwork.ui.BaseFragment;

import com.allara.teamwork.R;
import unnamed.DeviceInfo;
import kotlin.Metadata;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Metadata(
    k = 1,
    mv = {1, 1, 8},
    bv = {1, 0, 2},
    d1 = "\0,\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\u0018\0 \r2\u00020\u0001:\u0001\rB\u0005\u00a2\u0006\u0002\u0010\u0002J\u0012\u0010\u0003\u001a\u00020\u00042\b\u0010\u0005\u001a\u0004\u0018\u00010\u0006H\u0016J(\u0010\u0007\u001a\u0004\u0018\u00010\b2\b\u0010\t\u001a\u0004\u0018\u00010\n2\b\u0010\u000b\u001a\u0004\u0018\u00010\f2\b\u0010\u0005\u001a\u0004\u0018\u00010\u0006H\u0016\u00a8\u0006\u000e",
    d2 = {"Lcom/allara/teamwork/ui/setting/AboutFragment;", "Lcom/allara/teamwork/ui/BaseFragment;", "()V", "onCreate", "", "savedInstanceState", "Landroid/os/Bundle;", "onCreateView", "Landroid/view/View;", "inflater", "Landroid/view/LayoutInflater;", "container", "Landroid/view/ViewGroup;", "Companion", "Teamwork3.0_schoolReleaseSchool"}
)
public final class AboutFragment extends BaseFragment {
   public static final AboutFragment.Companion Companion = new AboutFragment.Companion((DefaultConstructorMarker)null);
   private HashMap viewCache;

   public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

   @Nullable
   public View onCreateView(@Nullable LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      View rootView = inflater != null?inflater.inflate(R.layout.fragment_about, container, false):null;
      if(rootView != null) {
         TextView versionText = (TextView)rootView.findViewById(R.id.aboutVersion);
         String appVersionName = "v" + DeviceInfo.getAppVersionName((Context)this.getActivity());
         versionText.setText((CharSequence)appVersionName);
      }

      return rootView;
    }
   public View getCachedView(int viewId) {
      if (this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View view = (View)this.viewCache.get(Integer.valueOf(viewId));
      if (view == null) {
         View rootView = this.getView();
         if (rootView == null) {
            view = null;
         } else {
            view = rootView.findViewById(viewId);
            this.viewCache.put(Integer.valueOf(viewId), view);
         }
      }

      return view;
   }

   public void clearViewCache() {
      if(this.viewCache != null) {
         this.viewCache.clear();
      }
   }

    public void onDestroyView() {
        super.onDestroyView();
        this.clearViewCache();
    }

   @Metadata(
       k = 1,
       mv = {1, 1, 8},
       bv = {1, 0, 2},
       d1 = "\0\u0018\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u000e\n\0\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002J\u000e\u0010\u0003\u001a\u00020\u00042\u0006\u0010\u0005\u001a\u00020\u0006\u00a8\u0006\u0007",
       d2 = {"Lcom/allara/teamwork/ui/setting/AboutFragment$Companion;", "", "()V", "newInstance", "Lcom/allara/teamwork/ui/setting/AboutFragment;", "mActionBarTitle", "", "Teamwork3.0_schoolReleaseSchool"}
   )
   public static final class Companion {
      private Companion() {
      }

      @NotNull
      public final AboutFragment newInstance(@NotNull String mActionBarTitle) {
         Intrinsics.checkParameterIsNotNull(mActionBarTitle, "mActionBarTitle");
         AboutFragment fragment = new AboutFragment();
         Bundle args = new Bundle();
         fragment.title = mActionBarTitle;
         fragment.setArguments(args);
         return fragment;
      }

      public Companion(DefaultConstructorMarker $constructor_marker) {
         this();
      }
   }
}
