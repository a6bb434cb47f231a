/*
 * Collects the old, new and confirmation passwords, checks them against the account's password
 * policy as the user types, and sends the change to the server. onCreate loads the mode, the
 * stored session info, the user and the policy. onCreateView wires each input to a debounced text
 * watcher and a focus listener; these drive validateInputs for per-field errors and refresh the
 * menu, whose Done item is enabled only while isFormValid holds. Submitting, from the menu or the
 * keyboard, checks the network and then runs UpdatePasswordTask. On success the task writes the
 * updated account and user back to SessionPreferences. MODE_WITH_HEADER adds an avatar header and
 * a reset button that logs the account out.
 */
package com.allara.teamwork.ui.profile;

import com.allara.teamwork.R;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.BaseFragment;
import com.allara.teamwork.ui.view.CircularImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.Account;
import unnamed.AccountInfo;
import unnamed.AppConfig;
import unnamed.DeviceInfo;
import unnamed.LetterAvatarDrawable;
import unnamed.ServiceLocator;
import unnamed.User;
import unnamed.ViewUtils;
import unnamed.ErrorMessages;
import unnamed.ApiClient;
import unnamed.ApiEndpoints;
import unnamed.HttpResponse;
import unnamed.SessionPreferences;

public class ChangePasswordFragment extends BaseFragment {

    /**
     * Also used by ChangePasswordActivity as the intent extra key, and here as both the argument
     * key and the saved-state key.
     */
    public static final String modeKey = "EXTRA_MODE";
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_WITH_HEADER = 1;

    private int mode;
    private AccountInfo account;
    private User user;
    /**
     * Application config for the account, passed to PasswordStrengthChecker for both the per-field
     * messages and the overall validity check.
     */
    private AppConfig passwordPolicy;
    /**
     * Set in onViewCreated. Until then the EditText fields are null, so onPrepareOptionsMenu must
     * not read them.
     */
    private boolean ready;
    private LinearLayout headerLayout;
    private CircularImageView avatar;
    private TextView nameView;
    private Button resetButton;
    private TextInputLayout oldPasswordLayout;
    private EditText oldPasswordInput;
    private TextInputLayout newPasswordLayout;
    private EditText newPasswordInput;
    private TextInputLayout confirmLayout;
    private EditText confirmInput;
    /**
     * Each touched flag is set the first time its field gains focus. validateInputs reports errors
     * only for touched fields, so a field shows no message before the user has entered it.
     */
    private boolean oldTouched;
    private boolean newTouched;
    private boolean confirmTouched;
    /**
     * Created when the fragment is constructed; the text watchers post from their Timer threads
     * back to it so that views are changed on this handler's thread.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_change_password, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Before ready, the Done item is always tinted as disabled and turned off. After that it
        // follows isFormValid on the current, untrimmed text.
        MenuItem submitMenu = menu.findItem(R.id.action_submit);
        if (submitMenu != null) {
            if (ready) {
                boolean isFormValid = isFormValid(
                    oldPasswordInput.getText().toString(),
                    newPasswordInput.getText().toString(),
                    confirmInput.getText().toString()
                );
                if (isFormValid) {
                    submitMenu.setIcon(ViewUtils.getTintedDrawable(getContext(), R.drawable.ic_done_white_24dp, R.color.menu_icon_enabled));
                    submitMenu.setEnabled(true);
                } else {
                    submitMenu.setIcon(ViewUtils.getTintedDrawable(getContext(), R.drawable.ic_done_white_24dp, R.color.menu_icon_disabled));
                    submitMenu.setEnabled(false);
                }
            } else {
                submitMenu.setIcon(ViewUtils.getTintedDrawable(getContext(), R.drawable.ic_done_white_24dp, R.color.menu_icon_disabled));
                submitMenu.setEnabled(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // This branch does not re-check validity, because onPrepareOptionsMenu disables the item
        // while the form is invalid.
        if (id == R.id.action_submit) {
            if (getActivity().getCurrentFocus() != null) {
                hideKeyboard(getActivity().getCurrentFocus());
            }
            // Values are trimmed before submission, whereas isFormValid and validateInputs check
            // the untrimmed text.
            String oldPassword = oldPasswordInput.getText().toString().trim();
            String newPassword = newPasswordInput.getText().toString().trim();
            String confirm = confirmInput.getText().toString().trim();
            submitPassword(oldPassword, newPassword, confirm);
        }
        // The superclass result is returned even when the submit item was handled here.
        return super.onOptionsItemSelected(item);
    }

    public static ChangePasswordFragment newInstance(String title, int mode) {
        ChangePasswordFragment fragment = new ChangePasswordFragment();

        // The title is set directly on the inherited field; only the mode goes into the arguments
        // bundle.
        fragment.title = title;
        Bundle args = new Bundle();
        args.putInt(modeKey, mode);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over arguments; both fall back to MODE_DEFAULT when the key
        // is absent.
        if (savedInstanceState != null) {
            mode = savedInstanceState.getInt(modeKey, MODE_DEFAULT);
        } else if (getArguments() != null) {
            mode = getArguments().getInt(modeKey, MODE_DEFAULT);
        }
        setHasOptionsMenu(true);

        // Expects a stored session, since account.getTbId() is dereferenced immediately. The user
        // and the policy are both looked up by that same tbId.
        account = SessionPreferences.getCurrentSessionInfo(getActivity());
        user = getApp().getMessageStore().loadUser(account.getTbId());
        passwordPolicy = getApp().getConfigStore().getApplicationConfig(account.getTbId());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Kept so that a recreated fragment restores the mode even if its arguments change.
        outState.putInt(modeKey, mode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_change_password, container, false);

        headerLayout = (LinearLayout)rootView.findViewById(R.id.cp_header_layout);
        avatar = (CircularImageView)rootView.findViewById(R.id.cp_avatar);
        nameView = (TextView)rootView.findViewById(R.id.cp_name);
        resetButton = (Button)rootView.findViewById(R.id.cp_reset_button);
        // The reset button asks for confirmation first. Cancel only closes the dialog; OK shows
        // progress on the host activity and calls logout with the account's tbId, app key and
        // access token. The cast requires the host to be a BaseActivity.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.message_confirm_reset_password)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((BaseActivity)getActivity()).showProgress();
                                getApp().logout(account.getTbId(), account.getAppKey(), account.getAccessTokenValue());
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, null).show();
            }
        });
        // The header with the avatar, name and reset button is visible only in MODE_WITH_HEADER.
        if (mode == MODE_WITH_HEADER) {
            headerLayout.setVisibility(View.VISIBLE);
        } else {
            headerLayout.setVisibility(View.GONE);
        }

        oldPasswordLayout = (TextInputLayout)rootView.findViewById(R.id.old_password_layout);
        oldPasswordInput = (EditText)rootView.findViewById(R.id.old_password);
        oldPasswordInput.addTextChangedListener(new TextChangeWatcher());
        // On the first focus the field is only marked as touched; every later focus validates all
        // touched fields. Losing focus (b false) does nothing.
        oldPasswordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    if (!oldTouched) {
                        oldTouched = true;
                    } else {
                        validateInputs();
                    }
                }
            }
        });

        newPasswordLayout = (TextInputLayout)rootView.findViewById(R.id.new_password_layout);
        newPasswordInput = (EditText)rootView.findViewById(R.id.new_password);
        newPasswordInput.addTextChangedListener(new TextChangeWatcher());
        newPasswordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    if (!newTouched) {
                        newTouched = true;
                    } else {
                        validateInputs();
                    }
                }
            }
        });

        confirmLayout = (TextInputLayout)rootView.findViewById(R.id.confirm_password_layout);
        confirmInput = (EditText)rootView.findViewById(R.id.confirm_password);
        confirmInput.addTextChangedListener(new TextChangeWatcher());
        confirmInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    if (!confirmTouched) {
                        confirmTouched = true;
                    } else {
                        validateInputs();
                    }
                }
            }
        });
        confirmInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Submits on the Done action, or on a hardware Enter (IME_NULL with a key-down
                // event). Returning false lets default editor handling continue.
                // Like the menu's Done, it submits only a valid form.
                if ((i == EditorInfo.IME_ACTION_DONE
                        || (keyEvent != null
                        && keyEvent.getAction() == KeyEvent.ACTION_DOWN
                        && (i == EditorInfo.IME_NULL)))
                        && isFormValid(oldPasswordInput.getText().toString(),
                        newPasswordInput.getText().toString(), confirmInput.getText().toString())) {
                    if (getActivity().getCurrentFocus() != null) {
                        hideKeyboard(getActivity().getCurrentFocus());
                    }
                    String oldPassword = oldPasswordInput.getText().toString().trim();
                    String newPassword = newPasswordInput.getText().toString().trim();
                    String confirm = confirmInput.getText().toString().trim();
                    submitPassword(oldPassword, newPassword, confirm);
                }
                return false;
            }
        });
        // Starts all three layouts with their error area cleared and disabled.
        setLayoutError(oldPasswordLayout, null);
        setLayoutError(newPasswordLayout, null);
        setLayoutError(confirmLayout, null);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ready = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the header is rebound after returning from another screen.
        if (mode == MODE_WITH_HEADER) {
            bindHeader();
        }
    }

    private void bindHeader() {
        nameView.setText(user.getDisplayName());

        int avatarSize = getResources().getDimensionPixelSize(R.dimen.header_avatar_size);
        // A non-empty avatar URL is loaded through the image loader, resized to a square of
        // header_avatar_size and centre-cropped, with a placeholder shown while it loads.
        // Otherwise a letter avatar built from the user's tbId and display name is set directly.
        if (!TextUtils.isEmpty(user.getAvatarUrl())) {
            ServiceLocator.getImageLoader(getContext()).load(user.getAvatarUrl()).placeholder(ViewUtils.getCheckDrawable(getResources()))
                .resize(avatarSize, avatarSize).centerCrop().into(avatar);
        } else {
            LetterAvatarDrawable placeholder = new LetterAvatarDrawable(getContext(), avatarSize, user.getTbId(), false, user.getDisplayName());
            avatar.setImageDrawable(placeholder);
        }
    }

    /**
     * Checks run in a fixed order for each touched field: empty first, then the policy (new
     * password) or the match (confirmation). Only the first failing check sets that field's
     * message. The confirmation is compared with the untrimmed new password, so "abc" against "abc
     * " counts as a mismatch.
     */
    private void validateInputs() {
        String oldPassword = oldPasswordInput.getText().toString();
        String newPassword = newPasswordInput.getText().toString();
        String confirm = confirmInput.getText().toString();
        if (oldTouched) {
            if (TextUtils.isEmpty(oldPassword)) {
                setLayoutError(oldPasswordLayout, getString(R.string.error_old_password_empty));
            } else {
                setLayoutError(oldPasswordLayout, null);
            }
        }
        if (newTouched) {
            if (TextUtils.isEmpty(newPassword)) {
                setLayoutError(newPasswordLayout, getString(R.string.error_new_password_empty));
            } else {
                // A non-empty list of policy errors is turned into a single message by
                // formatErrors, using the same policy.
                ArrayList<String> errors = PasswordStrengthChecker.validatePassword(passwordPolicy, newPassword);
                if (errors.size() > 0) {
                    setLayoutError(newPasswordLayout, PasswordStrengthChecker.formatErrors(
                            getContext().getApplicationContext(), passwordPolicy, errors));
                } else {
                    setLayoutError(newPasswordLayout, null);
                }
            }
        }
        if (confirmTouched) {
            if (TextUtils.isEmpty(confirm)) {
                setLayoutError(confirmLayout, getString(R.string.error_confirm_password_empty));
            } else {
                if (!newPassword.equals(confirm)) {
                    setLayoutError(confirmLayout, getString(R.string.error_password_mismatch));
                } else {
                    setLayoutError(confirmLayout, null);
                }
            }
        }
    }

    /**
     * A null error clears the text and disables the error area. A message is written only when it
     * differs from the one already shown, and the error area is then enabled.
     */
    private void setLayoutError(TextInputLayout inputLayout, String error) {
        if (error == null) {
            inputLayout.setError(null);
            inputLayout.setErrorEnabled(false);
        } else {
            if (inputLayout.getError() == null || !inputLayout.getError().equals(error)) {
                inputLayout.setError(error);
            }
            inputLayout.setErrorEnabled(true);
        }
    }

    /**
     * True only when all three fields are non-empty, the policy check returns no errors, and the
     * confirmation equals the new password exactly. The policy check runs first in every case,
     * including on an empty new password.
     */
    private boolean isFormValid(String oldPassword, String newPassword, String confirmPassword) {
        ArrayList<String> errors = PasswordStrengthChecker.validatePassword(passwordPolicy, newPassword);
        return !TextUtils.isEmpty(oldPassword) && !TextUtils.isEmpty(newPassword)
                && !TextUtils.isEmpty(confirmPassword) && errors.size() == 0
                && confirmPassword.equals(newPassword);
    }

    private void submitPassword(String oldPassword, String newPassword, String confirm) {
        // With no network, only a dialog is shown and nothing is sent.
        if (!DeviceInfo.isNetworkAvailable(getActivity())) {
            new AlertDialog.Builder(getActivity())
                .setMessage(R.string.error_no_network)
                .setPositiveButton(R.string.button_ok, null)
                .show();
        } else {
            // The task receives the fragment's own account and user objects, which it modifies on
            // success.
            new UpdatePasswordTask(account, user, oldPassword, newPassword).execute();
        }
    }

    /**
     * Inner, non-static class, so it reads the fragment's state (mode, isAdded, getActivity) when
     * its callbacks run.
     */
    class UpdatePasswordTask extends AsyncTask<Void, Void, HttpResponse> {

        private AccountInfo account;
        private User user;
        private String oldPassword;
        private String newPassword;

        public UpdatePasswordTask(AccountInfo account, User user, String oldPassword, String newPassword) {
            super();

            this.account = account;
            this.user = user;
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
        }

        @Override
        protected void onPreExecute() {
            ((BaseActivity)getActivity()).showProgress();
        }

        @Override
        protected HttpResponse doInBackground(Void... voids) {
            HttpResponse response = null;

            // When the fragment is no longer added, no request is made and onResponse receives
            // null.
            if (!isAdded()) {
                return response;
            }

            // The request is a form with a client type, the app key, the access token, and the old
            // and new passwords, posted from the background thread.
            HashMap<String, String> data = new HashMap<>();
            data.put("clientType", "1");
            data.put("appKey", account.getAppKey());
            data.put("token", account.getAccessTokenValue());
            data.put("oldPassword", oldPassword);
            data.put("password", newPassword);

            String url = ApiEndpoints.buildUrl("api/user/update");
            response = ApiClient.post(url, data);

            return response;
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            onResponse(response);
        }

        protected void onResponse(HttpResponse response) {
            try {
                // Get rid of the progress dialog.
                ((BaseActivity) getActivity()).hideProgress();

                if (response != null && response.isSuccess()) {
                    // Password changed, update account info and user.
                    if (TextUtils.isEmpty(account.getPassword())) {
                        account.setPassword(newPassword);
                    }
                    user.setRequireUpdatePassword(false);
                    SessionPreferences.setCurrentSessionInfo(getContext().getApplicationContext(), account);
                    SessionPreferences.setCurrentUser(getContext().getApplicationContext(), user);
                    // The accounts map entry for this tbId is replaced with a fresh Account built
                    // from the updated user and session info, then the whole map is saved.
                    HashMap<Integer, Account> accounts = SessionPreferences.getAccountsMap(getContext().getApplicationContext());
                    accounts.put(account.getTbId(), new Account(user, account));
                    SessionPreferences.setAccountsMap(getContext().getApplicationContext(), accounts);

                    new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.message_password_changed)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // After a forced change (header mode), OK opens the main activity;
                                // in default mode it just closes this screen.
                                if (mode == MODE_WITH_HEADER) {
                                    ((BaseActivity)getActivity()).startMainActivity(true, null);
                                } else {
                                    getActivity().finish();
                                }
                            }
                        })
                        .show();
                } else {
                    // As in the activity, a null response or error falls back to the unknown-error
                    // string.
                    String msg = response != null && response.getError() != null ?
                        ErrorMessages
                            .getMessageForCode(getContext().getApplicationContext(), response.getError())
                        : getString(R.string.error_unknown);
                    new AlertDialog.Builder(getContext())
                        .setMessage(msg)
                        .setPositiveButton(R.string.button_ok, null)
                        .show();
                }
            } catch (Exception e) {
                // Any exception thrown while updating the UI or preferences is printed and
                // swallowed rather than propagated.
                e.printStackTrace();
            }
        }

    }

    /**
     * One watcher per input, each holding its own Timer, so debouncing on one field does not
     * cancel another field's pending check.
     */
    class TextChangeWatcher implements TextWatcher {

        private Timer timer = new Timer();
        private final long delayMillis = 300L;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
            // Debounce: validate only after typing pauses.
            timer.cancel();
            // A cancelled Timer cannot be reused, so each edit replaces it. For keystrokes at 0,
            // 100 and 250 ms, only the last schedule survives, and validation runs at about 550
            // ms.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The TimerTask runs on the Timer's own thread, so the work is posted back to
                    // the fragment's handler before any view is touched.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may have been detached during the delay, and
                            // getActivity would then have nothing to refresh.
                            if (!isAdded()) {
                                return;
                            }
                            // Invalidating the menu makes onPrepareOptionsMenu run again and
                            // update the Done item to match the new text.
                            getActivity().supportInvalidateOptionsMenu();
                            validateInputs();
                        }
                    });
                }
            }, delayMillis);
        }

    }

}
