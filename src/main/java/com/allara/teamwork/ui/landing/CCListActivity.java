/*
 * Hosts a single list fragment in a container layout and closes itself when the Up arrow is
 * pressed. Only two app states cause a redirect here, and connection state changes are ignored.
 */
package com.allara.teamwork.ui.landing;

import android.os.Bundle;
import android.view.MenuItem;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;

import unnamed.Connection;

public class CCListActivity extends BaseActivity {
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        // Up closes this screen instead of navigating to a parent, so the screen that started it
        // gets control back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    protected void redirectByAppState() {
        // Any other state matches no case, so the list stays open.
        switch (getAppState()) {
            case DeviceNeedWipe: {
                startDeviceWipeActivity(true);
                break;
            }
            case DeviceUnsafe: {
                startRootDeviceLockActivity(true, true);
                break;
            }
        }
    }

    @Override
    public void onStateChanged(Connection connection, Connection.ConnectionState state, Exception cause) {
        // do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);

        // After recreation the fragment manager restores the existing fragment, so adding one
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, CcListFragment.newInstance(getString(R.string.all_cc_entry_name)))
                    .commit();
        }
        initActionBar();
    }

    private void initActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

}
