/*
 * Reads from the intent whether the conversation is a group, and its tbId, then adds the storage
 * fragment under the storage title. This happens on first creation only. The up arrow finishes the
 * screen.
 */
package com.allara.teamwork.ui.setting.storage;

import android.os.Bundle;
import android.view.MenuItem;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;

/**
 * Hosts ChatStorageDetailsFragment for the conversation named by the extras (Extras keys). The
 * fragment answers RESULT_OK with the deleted conversation's id when the user deletes it.
 */
public class ChatStorageDetailsActivity extends BaseActivity {

    public static class Extras {
        /**
         * The key names are exposed through getters, so callers that build the intent use the same
         * strings this activity reads.
         */
        public static String getIsGroupKey() {
            return "EXTRA_IS_GROUP";
        }

        public static String getTbIdKey() {
            return "EXTRA_TB_ID";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);

        // After recreation the fragment manager restores the fragment, so it is not added a second
        // time.
        if (savedInstanceState == null) {
            // Missing extras read as false and 0.
            boolean isGroup = getIntent().getBooleanExtra(Extras.getIsGroupKey(), false);
            int tbId = getIntent().getIntExtra(Extras.getTbIdKey(), 0);
            String title = getString(R.string.title_storage);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, ChatStorageDetailsFragment.Companion.newInstance(title, isGroup, tbId))
                    .commit();
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
