/*
 * Hosts a ContactPickerFragment built from the launching Intent's title, list type and filter
 * contact ids. The fragment is added only on first creation. The action bar is set up to show the
 * up arrow and title, and the home action finishes the activity.
 */
package com.allara.teamwork.ui.group;

import android.content.Intent;
import android.os.Bundle;
import com.allara.teamwork.R;
import android.view.MenuItem;

import com.allara.teamwork.ui.BaseActivity;

import java.util.ArrayList;

public class SelectContactsActivity extends BaseActivity {

    public static final String EXTRA_TITLE_KEY = "EXTRA_TITLE";

    public static final String EXTRA_LIST_TYPE_KEY = "EXTRA_LIST_TYPE";

    public static final String EXTRA_FILTER_IDS_KEY = "EXTRA_FILTER_CONTACT_IDS";

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contacts);

        Intent intent = getIntent();
        String title = intent.getStringExtra(EXTRA_TITLE_KEY);
        // A missing list type becomes -1, and a missing id list stays null. Both are passed on to
        // the fragment unchanged.
        int type = intent.getIntExtra(EXTRA_LIST_TYPE_KEY, -1);
        ArrayList<Integer> ids = intent.getIntegerArrayListExtra(EXTRA_FILTER_IDS_KEY);

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the existing one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, ContactPickerFragment.newInstance(title, type, ids))
                    .commit();
        }

        getProgressDialog();
    }

    /**
     * This only configures the action bar. The up arrow it enables is what sends android.R.id.home
     * to onOptionsItemSelected.
     */
    private void getProgressDialog() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }
}
