/*
 * Single-fragment screen. On first creation it parses the device JSON from the intent, sets the
 * title and adds the detail fragment. The up arrow finishes it.
 */
package com.allara.teamwork.ui.setting.device;

import android.os.Bundle;
import android.view.MenuItem;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;

import unnamed.ServiceLocator;

/**
 * Hosts DeviceDetailFragment for the device passed as JSON under deviceExtraKey. The fragment sets
 * RESULT_OK and finishes this screen after a change.
 */
public class DeviceDetailActivity extends BaseActivity {

    public static final String deviceExtraKey = "EXTRA_DEVICE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);

        // Runs only on first creation. After recreation the fragment manager restores the
        // fragment, so the intent's JSON is not parsed again and no second fragment is added.
        if (savedInstanceState == null) {
            // The string extra is turned back into a Device through the shared JSON helper, and
            // the parsed object goes to the fragment.
            Device device = ServiceLocator.getJsonHelper().fromJson(getIntent().getStringExtra(deviceExtraKey), Device.class);
            String title = getString(R.string.title_device_detail);
            setActivityTitle(title);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, DeviceDetailFragment.Companion.newInstance(title, device))
                    .commit();
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow simply finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
