/*
 * Hosts three workflow lists, chosen through a section spinner. The starting section comes from
 * the saved state when the activity is recreated, otherwise from the EXTRA_SECTION intent extra,
 * defaulting to the access tab. onCreate adds no fragment itself; the spinner's selection listener
 * stores the chosen index in section and replaces the container's fragment to match. The home
 * button finishes the activity.
 */
package com.allara.teamwork.ui.module.workflow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.allara.teamwork.R;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.allara.teamwork.ui.BaseActivity;

public class WorkflowListActivity extends BaseActivity {

    /**
     * The same key is read from the launching intent extras and from the saved-state bundle.
     */
    public static final String EXTRA_SECTION_KEY = "EXTRA_SECTION";

    /**
     * Index into both the spinner labels and the SectionTab constants, 0 to 2.
     */
    private int section = SectionTab.TAB_ACCESS;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so this activity contributes nothing to the menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        if (item.getItemId() == android.R.id.home){
            finish();
            result = true;
        }

        // Any item other than home falls through to the base activity.
        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Do not create activity if it is finishing
        if (isFinishing())
            return;

        Intent intent = getIntent();
        if (savedInstanceState != null) {
            // Bundle.getInt returns 0, which is TAB_ACCESS, when the key is absent.
            section = savedInstanceState.getInt(EXTRA_SECTION_KEY);
        } else {
            section = intent.getIntExtra(EXTRA_SECTION_KEY, SectionTab.TAB_ACCESS);
        }


        setContentView(R.layout.activity_workflow_list);

        //Setup action bar
        getProgressDialog();

        //Setup section spinner
        setupSpinner();
    }

    /**
     * Only configures the action bar, enabling the up arrow and hiding the title; no dialog is
     * created here.
     */
    private void getProgressDialog() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    private void setupSpinner() {
        // The label order must match SectionTab: position 0 is access, 1 is respond and 2 is
        // watch.
        String[] labels = new String[]{
                getString(R.string.workflow_tab_access),
                getString(R.string.workflow_tab_respond),
                getString(R.string.workflow_tab_watch),
        };

        SectionAdapter adapter = new SectionAdapter(this, R.layout.workflow_section_dropdown_item, labels);

        Spinner spinner = (Spinner) findViewById(R.id.section_spinner);
        spinner.setAdapter(adapter);

        // Set before the listener is attached; the fragment for this section is shown only through
        // the listener, since nothing else in onCreate adds one.
        spinner.setSelection(section);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Keeps section in step with the user's choice.
                section = i;
                // Any index other than 1 or 2, including 0, shows the access list.
                switch (section) {
                    case SectionTab.TAB_SECOND:
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, RespondWorkflowFragment.newInstance())
                                .commit();
                        break;

                    case SectionTab.TAB_THIRD:
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, WatchWorkflowFragment.newInstance())
                                .commit();
                        break;

                    default:
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, WorkflowListFragment.newInstance())
                                .commit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Spinner positions; TAB_SECOND opens the respond list and TAB_THIRD the watch list.
     */
    public static class SectionTab {
        public static final int TAB_ACCESS = 0;
        public static final int TAB_SECOND = 1;
        public static final int TAB_THIRD = 2;
    }

    /**
     * Supplies the collapsed spinner view; dropdown rows use ArrayAdapter's own handling of the
     * resource passed to the constructor.
     */
    public class SectionAdapter extends ArrayAdapter<String> {
        LayoutInflater inflater;
        String[] labels;

        public SectionAdapter(Context context, int resId, String[] labels) {
            super(context, resId, labels);
            this.labels = labels;
            inflater = LayoutInflater.from(context);
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Inflates a new view on every call without using convertView, then fills in the label
            // for this position.
            convertView = inflater.inflate(R.layout.workflow_section_spinner_item, null);
            TextView textView = (TextView) convertView.findViewById(R.id.section_title);
            textView.setText(labels[position]);
            return convertView;
        }
    }
}
