/*
 * Creates the album list once and lets the fragment manager bring it back on recreation. The Up
 * button just finishes, leaving whatever result the fragment has set.
 */
package com.allara.teamwork.ui.multimedia;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;

/**
 * Hosts AlbumListFragment for UrlOpener.openAlbumPicker. Extras: EXTRA_TITLE, EXTRA_IS_VIDEO_ENABLE,
 * EXTRA_MAX_MEDIA_COUNT and EXTRA_BUNDLE. The fragment sets this activity's result: the picked
 * items under EXTRA_IMAGE_PICKER_ITEMS with EXTRA_BUNDLE, or the video editor's result.
 */
public class AlbumPickerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_picker);

        Intent intent = getIntent();
        String title = intent.getStringExtra("EXTRA_TITLE");
        setActivityTitle(title);
        setupActionBar();

        // On recreation the restored fragment is already in the container; adding another would
        // duplicate it.
        if (savedInstanceState == null) {
            // Up to 10 items may be picked when the extra is absent.
            AlbumListFragment fragment = AlbumListFragment.newInstance(title,
                    intent.getIntExtra(AlbumListFragment.MAX_MEDIA_COUNT_KEY, 10),
                    intent.getBundleExtra(AlbumListFragment.BUNDLE_KEY));
            // Written into the arguments that newInstance created, so it survives recreation with
            // them. Video stays enabled unless the extra says false.
            fragment.getArguments().putBoolean(AlbumListFragment.IS_VIDEO_ENABLE_KEY,
                    intent.getBooleanExtra(AlbumListFragment.IS_VIDEO_ENABLE_KEY, true));
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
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
