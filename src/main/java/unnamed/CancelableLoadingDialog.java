/*
 * Loading dialog fragment with an optional title, an optional message and one button that
 * dismisses it and then calls CancelListener.onConfirm. onCreate marks it non-cancelable, so back
 * presses and outside touches do not close it. Title and message survive re-creation through the
 * saved-state bundle and are read back in onCreate, before onCreateView uses them. The listener is
 * not saved and must be set again after re-creation. show and onDismiss keep the flag behind
 * isShowing.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import com.allara.teamwork.R;

public class CancelableLoadingDialog extends DialogFragment {

    public static final String TAG = "CancelableLoadingDialog";

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; changing only one side loses the
     * restored text.
     */
    private static final String KEY_TITLE = "RESTORE_TITLE";
    private static final String KEY_MESSAGE = "RESTORE_MESSAGE";

    public interface CancelListener {

        void onConfirm();
    }

    private CancelListener listener;
    private TextView confirmButton;
    private TextView titleView;
    private TextView messageView;
    private String title;
    private String message;

    public void setListener(CancelListener listener) {
        this.listener = listener;
    }

    private boolean showing;
    /**
     * Commits allowing state loss and sets the flag immediately, before the fragment is attached.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
        showing = true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        showing = false;
        super.onDismiss(dialog);
    }

    public boolean isShowing() {
        return showing;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_TITLE, title);
        outState.putString(KEY_MESSAGE, message);
    }

    public CancelableLoadingDialog() {
    }

    public CancelableLoadingDialog(String title, String message) {
        this.title = title;
        this.message = message;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only on re-creation; the saved values replace the nulls left by the empty
        // constructor.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString(KEY_TITLE);
            message = savedInstanceState.getString(KEY_MESSAGE);
        }

        setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sets a fixed 300dp width in onResume, after the dialog window exists; the height wraps
        // the content.
        int newWidth = (int) ViewUtils.dpToPx(getContext(), 300.0F);
        getDialog().getWindow().setLayout(newWidth, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_progress_dialog, container);

        titleView = (TextView) view.findViewById(R.id.uiTextView_progressTitle);
        messageView = (TextView) view.findViewById(R.id.uiTextView_progressMsg);
        confirmButton = (TextView) view.findViewById(R.id.uiTextView_progressCancel);

        // A null or empty title hides its view with GONE so it takes no space; the message follows
        // the same rule.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first and then notifies, so the listener runs after the dismissal has
                // started.
                dismiss();
                if (listener != null)
                    listener.onConfirm();
            }
        });

        return view;
    }
}
