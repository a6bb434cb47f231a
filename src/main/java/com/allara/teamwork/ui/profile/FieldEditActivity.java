/*
 * Opens an editor for one custom field. It decodes the field from the JSON intent extra, reads
 * whether an empty value is allowed (default true), and adds a FieldEditFragment titled with the
 * edit label followed by the field name. The fragment is added only on first creation. The field
 * extra must be present, because field.getName() is called unconditionally when the fragment is
 * built. Up simply finishes the activity.
 */
package com.allara.teamwork.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import com.allara.teamwork.R;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.allara.teamwork.ui.BaseActivity;

import unnamed.CustomField;
import unnamed.ServiceLocator;

public class FieldEditActivity extends BaseActivity {

    /**
     * Same strings as FieldEditFragment's keys; the fragment returns the edited field under
     * fieldKey in its result intent.
     */
    public static final String fieldKey = "EXTRA_FIELD";
    public static final String canEmptyKey = "EXTRA_FIELD_CAN_EMPTY";

    private CustomField field;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items of its own; the Done item comes from the fragment's menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String fieldJson = intent.getStringExtra(fieldKey);
        if (!TextUtils.isEmpty(fieldJson)) {
            field = ServiceLocator.getJsonHelper().fromJson(fieldJson, CustomField.class);
        }
        boolean canEmpty = intent.getBooleanExtra(canEmptyKey, true);

        setContentView(R.layout.activity_field_edit);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                .add(R.id.container, FieldEditFragment.newInstance(
                        getString(R.string.label_edit) + " " + field.getName(),
                        field,
                        canEmpty
                ))
                .commit();
        }

        setupActionBar();
    }

    public void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

}
