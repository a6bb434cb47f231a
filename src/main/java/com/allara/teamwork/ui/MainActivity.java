package com.allara.teamwork.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.contact.ContactListFragment2;
import com.allara.teamwork.ui.contact.ContactPickListener;
import com.allara.teamwork.ui.group.GroupSearchFragment;
import com.allara.teamwork.ui.module.blast2.BrowserFragment;
import com.allara.teamwork.ui.setting.SettingActivity;
import com.allara.teamwork.ui.setting.SettingFragment;
import com.allara.teamwork.ui.setting.SettingNavigationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AccountInfo;
import unnamed.AliasedContactItem;
import unnamed.ApiClient;
import unnamed.ApiEndpoints;
import unnamed.ApiJsonParser2;
import unnamed.CountListener;
import unnamed.DeepLinks;
import unnamed.HttpResponse;
import unnamed.RecentsFragment;
import unnamed.RequestDetail;
import unnamed.SessionPreferences;
import unnamed.UrlOpener;
import unnamed.WebUrlParams;

/**
 * The launcher and main screen: BaseActivity first sends it wherever the account state requires
 * (login, re-verification, disclaimer, migration, wipe); a linked account gets the sections home
 * (the organisation's web home page), recents, contacts, groups and settings as tabs. EXTRA_SECTION
 * selects a section; EXTRA_DEEP_LINK_NAVIGATION and EXTRA_DEEP_LINK_ACTION are handed to DeepLinks.
 * It keeps the count of workflows waiting for the user's action for the recents list.
 */
public class MainActivity extends BaseActivity implements SettingNavigationListener, ContactPickListener {

    public static final String EXTRA_SECTION = "EXTRA_SECTION";
    public static final String EXTRA_DEEP_LINK_NAVIGATION = "EXTRA_DEEP_LINK_NAVIGATION";
    public static final String EXTRA_DEEP_LINK_ACTION = "EXTRA_DEEP_LINK_ACTION";

    public static final String SECTION_HOME = "HOME";
    public static final String SECTION_RECENTS = "RECENTS";
    public static final String SECTION_CONTACTS = "CONTACTS";
    public static final String SECTION_GROUPS = "GROUPS";
    public static final String SECTION_SETTINGS = "SETTINGS";

    /** The sections in tab order. */
    static final String[] SECTIONS = {SECTION_HOME, SECTION_RECENTS, SECTION_CONTACTS, SECTION_GROUPS, SECTION_SETTINGS};

    /** The contact list type of the contacts section: everyone the user may message. */
    private static final int CONTACT_LIST_TYPE = 3;

    private static final String STATE_SECTION = "STATE_SECTION";

    private TabLayout tabs;
    private String section = SECTION_RECENTS;
    private final CopyOnWriteArrayList<CountListener> countListeners = new CopyOnWriteArrayList<>();
    private int workflowCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (redirected || isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_main);
        tabs = (TabLayout) findViewById(R.id.main_tabs);
        int[] titles = {R.string.tab_home, R.string.txt_recents, R.string.txt_contacts, R.string.txt_groups, R.string.tab_settings};
        for (int i = 0; i < SECTIONS.length; i++) {
            tabs.addTab(tabs.newTab().setText(titles[i]).setTag(SECTIONS[i]), false);
        }
        if (savedInstanceState != null && savedInstanceState.getString(STATE_SECTION) != null) {
            section = savedInstanceState.getString(STATE_SECTION);
        }
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showSection((String) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        handleIntent(getIntent());
        selectSection(section);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (tabs != null) {
            handleIntent(intent);
            selectSection(section);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_SECTION, section);
    }

    /**
     * Reads the section and runs the deep links once: the extras are removed, so that a
     * re-created screen does not open them again.
     */
    private void handleIntent(Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        String requested = intent.getStringExtra(EXTRA_SECTION);
        intent.removeExtra(EXTRA_SECTION);
        if (!TextUtils.isEmpty(requested) && indexOf(requested) >= 0) {
            section = requested;
        }
        String navigation = intent.getStringExtra(EXTRA_DEEP_LINK_NAVIGATION);
        String action = intent.getStringExtra(EXTRA_DEEP_LINK_ACTION);
        intent.removeExtra(EXTRA_DEEP_LINK_NAVIGATION);
        intent.removeExtra(EXTRA_DEEP_LINK_ACTION);
        if (!TextUtils.isEmpty(action)) {
            DeepLinks.handleDeepLink(getApp(), action);
        }
        if (!TextUtils.isEmpty(navigation)) {
            DeepLinks.handleDeepLink(getApp(), navigation);
        }
    }

    private static int indexOf(String section) {
        for (int i = 0; i < SECTIONS.length; i++) {
            if (SECTIONS[i].equals(section)) {
                return i;
            }
        }
        return -1;
    }

    public String getSection() {
        return section;
    }

    public void selectSection(String section) {
        int index = indexOf(section);
        if (index < 0) {
            return;
        }
        TabLayout.Tab tab = tabs.getTabAt(index);
        if (tab != null && !tab.isSelected()) {
            tab.select();
        } else {
            showSection(section);
        }
    }

    /** Shows the section's fragment; the others stay added but hidden, so they keep their state. */
    private void showSection(String section) {
        this.section = section;
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        for (String other : SECTIONS) {
            Fragment fragment = manager.findFragmentByTag(other);
            if (fragment != null && !other.equals(section)) {
                transaction.hide(fragment);
            }
        }
        Fragment fragment = manager.findFragmentByTag(section);
        if (fragment == null) {
            transaction.add(R.id.main_container, createFragment(section), section);
        } else {
            transaction.show(fragment);
        }
        transaction.commitNowAllowingStateLoss();
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).updateTitle();
        }
    }

    private Fragment createFragment(String section) {
        switch (section) {
            case SECTION_HOME: {
                AccountInfo account = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
                HashMap<String, String> headers = account != null
                        ? WebUrlParams.buildXtwKeyParams(account.getAppKey(), account.getAccessTokenValue())
                        : new HashMap<String, String>();
                return BrowserFragment.newInstance(getString(R.string.tab_home), ApiEndpoints.getHomeAppUrl(),
                        WebUrlParams.buildHideHeaderParams(getApplicationContext()), headers);
            }
            case SECTION_CONTACTS:
                return ContactListFragment2.newInstance(getString(R.string.txt_contacts), CONTACT_LIST_TYPE);
            case SECTION_GROUPS:
                return GroupSearchFragment.newInstance(SECTION_GROUPS);
            case SECTION_SETTINGS:
                return SettingFragment.companion.newInstance(getString(R.string.tab_settings));
            case SECTION_RECENTS:
            default:
                return RecentsFragment.newInstance(SECTION_RECENTS);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(section);
        if (fragment instanceof BaseFragment && ((BaseFragment) fragment).handleBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    /* Settings and contacts sections */

    @Override
    public void onSettingSelected(int page) {
        Intent intent = new Intent(this, SettingActivity.class);
        intent.putExtra(SettingActivity.EXTRA_PAGE, page);
        startActivity(intent);
    }

    @Override
    public void onContactChosen(AliasedContactItem item) {
        UrlOpener.openChatWithExtras(this, getApp(), item.getContact().getTbId(), false, null, true);
    }

    /* Workflow count */

    public void addCountListener(CountListener listener) {
        if (listener != null && !countListeners.contains(listener)) {
            countListeners.add(listener);
        }
    }

    public void removeCountListener(CountListener listener) {
        countListeners.remove(listener);
    }

    public int getWorkflowCount() {
        return workflowCount;
    }

    /**
     * Asks the server for the workflows the user watches (workflow list, filter "watch", the list
     * the pinned row opens) and tells the count listeners how many there are. A failed request
     * changes nothing.
     */
    public void refreshWorkflowCount() {
        final AccountInfo account = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
        if (account == null) {
            return;
        }
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                HashMap<String, String> params = new HashMap<>();
                params.put("appKey", account.getAppKey());
                params.put("appToken", account.getAccessTokenValue());
                params.put("filter", "watch");
                HttpResponse response = ApiClient.post(ApiEndpoints.buildUrl(ApiEndpoints.WORKFLOW_LIST), params);
                if (response == null || !response.isSuccess()) {
                    return null;
                }
                ArrayList<RequestDetail> items = ApiJsonParser2.parseRemoteItems(response.getData());
                return items != null ? items.size() : 0;
            }

            @Override
            protected void onPostExecute(Integer count) {
                if (count != null) {
                    workflowCount = count;
                    for (CountListener listener : countListeners) {
                        listener.onCountChanged(count);
                    }
                }
            }
        }.execute();
    }
}
