/*
 * Dialog fragment that wraps an indeterminate spinner ProgressDialog the user cannot cancel. Title
 * and message are held in fields and must be set through the setters before the dialog is created.
 * updateMessage also pushes new text to a dialog that is already showing. show and onDismiss keep
 * the flag behind isShowing.
 */
package unnamed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import com.allara.teamwork.R;

public class ProgressDialogFragment extends DialogFragment {

    public static final String TAG = "ProgressDialogFragment";

    private String title;
    private String message;
    private boolean cancelable;

    private boolean showing;
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
        showing = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
        if (!TextUtils.isEmpty(title))
            dialog.setTitle(title);
        // A null message falls back to the loading string resource; an empty message is shown as
        // empty.
        dialog.setMessage(message != null ? message : getString(R.string.loading));
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        return  dialog;
    }

    public void storeMessage(String msg) {
        this.message = msg;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public void setDismissableFlag(boolean cancelable) {
        this.cancelable = cancelable;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        showing = false;
        super.onDismiss(dialog);
    }

    public boolean isShowing() {
        return showing;
    }

    public void updateMessage(String newMessage) {
        this.message = newMessage;

        // Before the dialog exists, getDialog is null and the instanceof test fails, so only the
        // stored message changes and onCreateDialog picks it up later.
        if (getDialog() instanceof ProgressDialog)
            ((ProgressDialog) getDialog()).setMessage(newMessage);
    }
}
