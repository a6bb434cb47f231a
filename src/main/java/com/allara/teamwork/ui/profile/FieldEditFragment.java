/*
 * Edits one custom field's value in a single input whose keyboard type is chosen from the field's
 * type. The field travels as JSON, in the arguments on creation and in the saved state afterwards,
 * together with the canEmpty flag. Submitting, from the menu or by the keyboard's Done or Enter,
 * copies the input into the field and calls saveField. saveField either rejects an empty value or
 * hands the field back to the host activity as its RESULT_OK data and finishes it.
 */
package com.allara.teamwork.ui.profile;

import com.allara.teamwork.R;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.allara.teamwork.ui.BaseFragment;

import unnamed.AccountInfo;
import unnamed.CustomField;
import unnamed.SessionPreferences;
import unnamed.ServiceLocator;

public class FieldEditFragment extends BaseFragment {

    /**
     * Also the key under which the edited field's JSON is placed in the result intent.
     */
    public static final String fieldKey = "EXTRA_FIELD";
    public static final String canEmptyKey = "EXTRA_FIELD_CAN_EMPTY";

    private AccountInfo account;
    private CustomField field;
    private boolean canEmpty;
    private EditText input;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_field_edit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.action_submit) {
            if (getActivity().getCurrentFocus() != null) {
                hideKeyboard(getActivity().getCurrentFocus());
            }
            // The untrimmed text is written into the field before saveField checks it, so a
            // rejected value stays in the field and in any later saved state.
            field.setValue(input.getText().toString());
            saveField(field);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    public static FieldEditFragment newInstance(String title, CustomField field, boolean canEmpty) {
        FieldEditFragment fragment = new FieldEditFragment();

        fragment.title = title;
        Bundle args = new Bundle();
        // The field is serialised into the arguments, so each fragment decodes its own copy rather
        // than sharing the caller's object.
        args.putString(fieldKey, ServiceLocator.getJsonHelper().toJson(field));
        args.putBoolean(canEmptyKey, canEmpty);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        account = SessionPreferences.getCurrentSessionInfo(getActivity().getApplicationContext());

        // Saved state takes precedence over arguments. A missing flag reads as false here, unlike
        // the activity's default of true.
        if (savedInstanceState != null) {
            String fieldJson = savedInstanceState.getString(fieldKey);
            if (!TextUtils.isEmpty(fieldJson)) {
                field = ServiceLocator.getJsonHelper().fromJson(fieldJson, CustomField.class);
            }
            canEmpty = savedInstanceState.getBoolean(canEmptyKey);
        } else if (getArguments() != null) {
            String fieldJson = getArguments().getString(fieldKey);
            if (!TextUtils.isEmpty(fieldJson)) {
                field = ServiceLocator.getJsonHelper().fromJson(fieldJson, CustomField.class);
            }
            canEmpty = getArguments().getBoolean(canEmptyKey);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(fieldKey, ServiceLocator.getJsonHelper().toJson(field));
        outState.putBoolean(canEmptyKey, canEmpty);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_field_edit, container, false);
        input = (EditText)rootView.findViewById(R.id.field_input);
        // The field type must be non-null. Phone, email, address and long-text get their own input
        // types, and any other type falls back to plain text.
        if (field.getType().equals("FIELD_PHONE")) {
            input.setInputType(InputType.TYPE_CLASS_PHONE);
        } else if (field.getType().equals("FIELD_EMAIL")) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (field.getType().equals("FIELD_ADDRESS")) {
            input.setInputType(InputType.TYPE_CLASS_TEXT);
        } else if (field.getType().equals("FIELD_LONGTEXT")) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
            input.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Submits on the Done action or on a hardware Enter key-down, with no validity
                // check beforehand; returning false lets default editor handling continue.
                if (i == EditorInfo.IME_ACTION_DONE
                        || (keyEvent != null
                        && keyEvent.getAction() == KeyEvent.ACTION_DOWN
                        && (i == EditorInfo.IME_NULL))) {
                    if (getActivity().getCurrentFocus() != null) {
                        hideKeyboard(getActivity().getCurrentFocus());
                    }
                    field.setValue(input.getText().toString());
                    saveField(field);
                }
                return false;
            }
        });
        bindField();

        return rootView;
    }

    private void bindField() {
        // Runs each time the view is created, so the input is refilled from the field's current
        // value and the field name becomes the hint.
        input.setText(field.getValue());
        input.setHint(field.getName());
    }

    private void saveField(CustomField field) {
        // An empty value is refused only when canEmpty is false. There is no trimming, so a single
        // space counts as non-empty and is accepted.
        if (!canEmpty && TextUtils.isEmpty(field.getValue())) {
            new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.error_field_empty))
                .setPositiveButton(R.string.button_ok, null)
                .show();
        } else {
            Intent data = new Intent();
            data.putExtra(fieldKey, ServiceLocator.getJsonHelper().toJson(field));
            // The result is set on the host activity, which then finishes and returns the edited
            // field to its caller.
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

}
