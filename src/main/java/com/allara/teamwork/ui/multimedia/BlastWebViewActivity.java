/*
 * Hosts one message web-view fragment, built from three intent extras: an int id, a group flag,
 * and a message id string parsed as a BigInteger. onCreate turns on the action bar's title and up
 * arrow, and adds the fragment to the container only on a fresh start. Key presses go to that
 * fragment first and fall back to default handling when it declines them.
 */
package com.allara.teamwork.ui.multimedia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.KeyEventHandler;

import java.math.BigInteger;

public class BlastWebViewActivity extends BaseActivity {
    public static final String TBID_EXTRA_KEY = "EXTRA_TBID";
    public static final String CHATSESSION_IS_GROUP_EXTRA_KEY = "EXTRA_CHATSESSION_IS_GROUP";
    public static final String MESSAGE_ID_EXTRA_KEY = "EXTRA_MESSAGE_ID";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated, so the menu holds no items; the home arrow comes from the action
        // bar settings made in onCreate.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int selectedId = item.getItemId();
        // The action bar's up arrow reports android.R.id.home, and it simply closes this screen.
        if (selectedId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent currentIntent = getIntent();
        int tbId = currentIntent.getIntExtra(TBID_EXTRA_KEY, -1);
        boolean isGroup = currentIntent.getBooleanExtra(CHATSESSION_IS_GROUP_EXTRA_KEY, false);
        // The BigInteger constructor throws if the extra is missing or is not a decimal string, so
        // callers must always supply it.
        BigInteger messageId = new BigInteger(currentIntent.getStringExtra(MESSAGE_ID_EXTRA_KEY));

        setContentView(R.layout.activity_blast_webview);
        getProgressFragment();
        // After recreation the fragment manager restores the fragment itself; adding another here
        // would stack a duplicate in the container.
        if (savedInstanceState == null) {
            MessageWebViewFragment fragment = com.allara.teamwork.ui.multimedia.MessageWebViewFragment.newInstance(tbId, isGroup, messageId);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
        if (f != null) {
            // The cast assumes that whatever fragment sits in the container implements
            // KeyEventHandler; true means the fragment consumed the key.
            if (!((KeyEventHandler) f).handleKeyDown(keyCode, event)) {
                return super.onKeyDown(keyCode, event);
            } else {
                return true;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Only configures the support action bar: title shown and up arrow enabled.
     */
    private void getProgressFragment() {
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

}
