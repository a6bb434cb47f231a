/*
 * Hosts a two-tab pager for the new-call screen, with recent calls on the first tab and recent
 * contacts on the second, plus a search bar that can replace the action bar. Choosing the search
 * menu item sets searchMode and invalidates the menu. onPrepareOptionsMenu then builds the search
 * bar, or tears it down when the close button clears the flag. Each keystroke is trimmed and
 * pushed through filterFragments to whichever tab fragments the adapter currently holds. onCreate
 * must build the adapter before setupViewPager, because pagerReady is only set at the end of that
 * setup and gates all search handling.
 */
package com.allara.teamwork.ui.recent.fab;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;

import java.util.Arrays;
import java.util.List;

import unnamed.ViewUtils;

public class CallActivity extends BaseActivity {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private CallPagerAdapter pagerAdapter;
    /**
     * True while the search bar should replace the normal action bar. Only the menu item and the
     * close button change it, and both follow up with supportInvalidateOptionsMenu so
     * onPrepareOptionsMenu applies the change.
     */
    private boolean searchMode;
    /**
     * Stays false until setupViewPager finishes, so a menu preparation that arrives earlier leaves
     * the action bar alone.
     */
    private boolean pagerReady;

    // Search bar shown in the action bar
    private EditText searchEditText;
    private ImageButton closeSearchButton;
    private ImageButton clearSearchButton;

    /**
     * Bound to the thread that constructs the activity. It delays the focus and keyboard calls
     * until after the current action bar change.
     */
    private Handler handler8=new Handler();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_calls, menu);
        return true;
    }

    /**
     * Every menu invalidation lands here, so the action bar is rebuilt from searchMode each time
     * rather than toggled step by step.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (pagerReady) {
            final ActionBar actionBar = getSupportActionBar();
            if (this.searchMode) {
                showSearchBar(actionBar,menu);
            } else {
                // Exiting search resets the filter and keyboard first, then setupActionBar puts
                // back the title, up button and primary colour.
                hideSearch();
                setupActionBar();
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.menu_search) {
            this.searchMode = true;
            supportInvalidateOptionsMenu();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Each call inflates a new search layout and rebinds the three view fields to it, so they
     * always refer to the bar currently shown.
     */
    private View createSearchView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View container = inflater.inflate(R.layout.editext_contacts_search,
                null, false);

        this.searchEditText = (EditText) container.findViewById(R.id.searchEditText);
        this.searchEditText.setHint(R.string.txt_type_to_search);
        this.closeSearchButton = (ImageButton) container.findViewById(R.id.closeSearchButton);
        this.clearSearchButton = (ImageButton) container.findViewById(R.id.clearSearchButton);

        this.searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Reads the whole field rather than the changed span, so a query of "  bob "
                // filters as "bob", and clearing the field filters with "".
                String query = CallActivity.this.searchEditText.getText().toString().trim();

                filterFragments(query);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        this.closeSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only clears the flag; the following menu preparation runs hideSearch and
                // setupActionBar.
                CallActivity.this.searchMode = false;
                supportInvalidateOptionsMenu();
            }
        });


        this.clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires the watcher above, which reapplies an empty filter.
                CallActivity.this.searchEditText.setText("");
            }
        });

        return container;
    }

    private void showSearchBar(final ActionBar actionBar,Menu menu) {
        // Hides the search item while the bar is open, so the bar cannot be stacked a second time
        // from the menu.
        menu.findItem(R.id.menu_search).setVisible(false);

        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.edittext_contacts_bg, null);

        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(drawable);
        View actionBarView = createSearchView();
        // Negative horizontal padding of 5 dp on each side makes the custom view reach a little
        // past the usual action bar insets.
        actionBarView.setPadding((int)ViewUtils.dpToPx(this,-5),0,(int)ViewUtils.dpToPx(this,-5),0);
        actionBar.setCustomView(actionBarView,new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The 100 ms delay gives the new custom view time to be attached before it takes focus and
        // opens the keyboard.
        handler8.postDelayed(new Runnable() {
            @Override
            public void run() {
                CallActivity.this.searchEditText.requestFocus();
                showKeyboard(CallActivity.this.searchEditText);
            }

        },100);

        // A new bar always opens empty, and both tabs are reset to an unfiltered list.
        this.searchEditText.setText("");
        filterFragments("");


    }

    /**
     * searchEditText is null until a search bar has been opened once; in that case only the filter
     * is reset.
     */
    private void hideSearch(){
        if (this.searchEditText != null) {
            this.searchEditText.setText("");

            // Posted, so the keyboard is hidden from whatever view holds focus after this menu
            // pass completes.
            handler8.post(new Runnable() {
                @Override
                public void run() {

                    if(CallActivity.this.getCurrentFocus() !=null){
                        hideKeyboard(CallActivity.this.getCurrentFocus());
                    }
                }
            });
        }
        filterFragments("");
    }

    /**
     * Pushes the query only to pages that currently exist. getFragment returns null for a page not
     * yet created or already destroyed, and the instanceof checks skip any other fragment type at
     * that slot.
     */
    private void filterFragments(String query) {
        Fragment fragment = this.pagerAdapter.getFragment(0);

        if (fragment !=null) {
            if (fragment instanceof RecentCallsFragment) {
                RecentCallsFragment recentCallsFragment = (RecentCallsFragment) fragment;
                recentCallsFragment.applyFilter(query);
            }
        }

        fragment = this.pagerAdapter.getFragment(1);

        if (fragment!= null) {
            if (fragment instanceof RecentContactsFragment) {
                RecentContactsFragment recentContactsFragment = (RecentContactsFragment) fragment;
                recentContactsFragment.applyFilter(query);
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);

        this.pagerAdapter = new CallPagerAdapter(getSupportFragmentManager());

        // Sets the title and zero elevation once. The tab strip below gets its own elevation in
        // setupViewPager.
        setupActionBar4();

        setupViewPager();
    }

    private void setupActionBar4() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(getString(R.string.txt_new_call));

            actionBar.setElevation(0f);
        }
    }

    /**
     * Restores the normal bar after search: custom view off and the search background replaced by
     * the primary colour. The title text set in onCreate is not touched.
     */
    @Override
    public void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary)));
        }
    }

    private void setupViewPager() {
        this.viewPager = (ViewPager) findViewById(R.id.pager);
        this.viewPager.setAdapter(this.pagerAdapter);
        // With only two pages, a limit of 1 keeps both fragments alive, so a filter normally
        // reaches both tabs.
        this.viewPager.setOffscreenPageLimit(1);
        this.viewPager.setCurrentItem(0);

        this.tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        this.tabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        this.tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.tabTextIndicatorColor),
                ContextCompat.getColor(this, R.color.tabSelectedTextColor));
        ViewCompat.setElevation(this.tabLayout, getResources().getDimensionPixelSize(R.dimen.elevation_small));
        this.tabLayout.setupWithViewPager(this.viewPager);

        this.pagerReady = true;
    }

    /**
     * Builds the two tab fragments and records each live fragment by position. This lets the
     * activity reach them for filtering without asking the FragmentManager.
     */
    public class CallPagerAdapter extends FragmentStatePagerAdapter {
        private List<String> titles;
        /**
         * Maps page position to the fragment now attached. It is filled in instantiateItem and
         * emptied in destroyItem.
         */
        SparseArray<Fragment> fragments = new SparseArray<Fragment>();


        public CallPagerAdapter(FragmentManager fm) {
            super(fm);
            // The title list fixes the page count at two and supplies the tab labels in page
            // order.
            this.titles = Arrays.asList(getString(R.string.txt_recents), getString(R.string.call_tab_contacts));
        }

        @Override
        public int getCount() {
            return this.titles.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gives the recent calls page; every other position gives the recent
            // contacts page.
            if (position == 0) {
                return RecentCallsFragment.newInstance(getString(R.string.title_calls));
            } else {
                return RecentContactsFragment.newInstance(getString(R.string.title_calls));

            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.titles.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may hand back an existing or restored fragment instead of calling
            // getItem, so recording here also tracks those.
            Fragment fragment = (Fragment)super.instantiateItem(container, position);
            fragments.put(position, fragment);

            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed before the superclass detaches it, so getFragment never returns a fragment
            // being torn down.
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getItemPosition(Object item) {
            // Returns POSITION_UNCHANGED only when the titles list contains the given object. Any
            // other result is POSITION_NONE, which makes the pager recreate that page on
            // notifyDataSetChanged.
            return this.titles.contains(item) ? POSITION_UNCHANGED : POSITION_NONE;
        }

        public Fragment getFragment(int position) {
            return fragments.get(position);
        }

    }
}
