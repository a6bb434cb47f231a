/*
 * Wraps the layout's Spinner so the screen sets its adapter, selection and selection listener
 * through one object; each method passes its arguments unchanged to the Spinner.
 */
package com.allara.teamwork.ui.view;

import android.view.View;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;

/**
 * The saved-account picker of the session-inactive screen, over the layout's Spinner.
 */
public class AccountSpinner {
    private final Spinner spinner;

    public AccountSpinner(View spinnerView) {
        // The cast throws ClassCastException here, at construction, if the given view is not a
        // Spinner.
        this.spinner = (Spinner) spinnerView;
    }

    public void setAdapter(SpinnerAdapter adapter) {
        spinner.setAdapter(adapter);
    }

    public void setSelection(int position, boolean animate) {
        spinner.setSelection(position, animate);
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        spinner.setOnItemSelectedListener(listener);
    }
}
