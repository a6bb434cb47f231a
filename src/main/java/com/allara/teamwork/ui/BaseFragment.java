package com.allara.teamwork.ui;

import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.allara.teamwork.app.TeamworkApplication;

/**
 * Base for the app's fragments: reaches the application's stores, offers the host's keyboard
 * helpers and a first chance at the back key, and shows its title in the host's action bar.
 * newInstance methods set title, tag, fid or section on the instance.
 */
public class BaseFragment extends Fragment {

    /** The action bar title shown while this fragment is resumed; null leaves the bar as it is. */
    public String title;
    public String tag;
    public String fid;
    public String section;

    @Override
    public void onResume() {
        super.onResume();
        // A hidden fragment (a main-screen tab not shown) leaves the title to the shown one.
        if (!isHidden()) {
            updateTitle();
        }
    }

    /** Shows this fragment's title in the host's action bar; a null title leaves the bar as it is. */
    public void updateTitle() {
        if (title != null) {
            setActivityTitle(title);
        }
    }

    public void setActivityTitle(String title) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setActivityTitle(title);
        } else {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    /** The host's support action bar, or null. */
    public ActionBar getActionBar() {
        return getActivity() instanceof AppCompatActivity ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
    }

    public TeamworkApplication getApp() {
        return (TeamworkApplication) getActivity().getApplication();
    }

    public android.content.Context getAppContext() {
        return getActivity().getApplicationContext();
    }

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    public TeamworkApplication getTeamwork() {
        return getApp();
    }

    public TeamworkApplication getTeamworkApplication() {
        return getApp();
    }

    public TeamworkApplication getDataManager() {
        return getApp();
    }

    /**
     * @return true when the fragment consumed the back key; the host then does not go back.
     */
    public boolean handleBackPress() {
        return false;
    }

    public void hideKeyboard(View view) {
        if (view != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).hideKeyboard(view);
        }
    }

    public void showKeyboard(View view) {
        if (view != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showKeyboard(view);
        }
    }
}
