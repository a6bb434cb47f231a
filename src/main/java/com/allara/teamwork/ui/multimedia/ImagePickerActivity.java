/*
 * Creates the single-album picker once, with a fixed title, and leaves recreation to the fragment
 * manager.
 */
package com.allara.teamwork.ui.multimedia;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;

/**
 * Hosts ImagePickerFragment for one album, opened by AlbumListFragment. Extras: EXTRA_ITEM_TYPE
 * (0 image, 1 video), EXTRA_ALBUM_ID, EXTRA_MAX_MEDIA_COUNT and EXTRA_BUNDLE. The fragment sets
 * this activity's result.
 */
public class ImagePickerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_picker);

        String title = getString(R.string.th_select_items);
        setActivityTitle(title);
        setupActionBar();

        // Only on first creation; on recreation the fragment manager restores the fragment with
        // its arguments.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // Defaults when the extras are absent: image items, album id Integer.MIN_VALUE and at
            // most 10 picks.
            ImagePickerFragment fragment = ImagePickerFragment.newInstance(title,
                    intent.getIntExtra(ImagePickerFragment.ITEM_TYPE_KEY, ImagePickerFragment.ITEM_TYPE_IMAGE),
                    intent.getIntExtra(ImagePickerFragment.ALBUM_ID_KEY, Integer.MIN_VALUE),
                    intent.getIntExtra(ImagePickerFragment.MAX_MEDIA_COUNT_KEY, 10),
                    intent.getBundleExtra(ImagePickerFragment.BUNDLE_KEY));
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the activity, and whatever result the fragment set before stays.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
