/*
 * Builds the enrol alert from a URL passed in its arguments Bundle. Companion.newInstance is where
 * that URL is put, so dialogs should be made through it. The framework restores the arguments when
 * the fragment is recreated, so the URL survives a rotation.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.allara.teamwork.R;

/**
 * Shown when login answers 241: the device must be enrolled first. Its button opens the enrol
 * page that the server named.
 */
public class EnrollDialog extends DialogFragment {
    /**
     * A single shared instance that stands in for a Kotlin companion object, so callers write
     * EnrollDialog.Companion.newInstance(url).
     */
    public static final Companion Companion = new Companion();

    private static final String EXTRA_ENROLL_URL = "EXTRA_ENROLL_URL";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments the URL is null and is passed on to openUrl unchanged. The Cancel
        // button has no listener and only closes the dialog.
        final String url = getArguments() != null ? getArguments().getString(EXTRA_ENROLL_URL) : null;
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.enroll_message)
                .setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UrlOpener.openUrl(getActivity(), url);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    public static final class Companion {
        private Companion() {
        }

        public EnrollDialog newInstance(String enrollUrl) {
            EnrollDialog dialog = new EnrollDialog();
            Bundle args = new Bundle();
            args.putString(EXTRA_ENROLL_URL, enrollUrl);
            dialog.setArguments(args);
            return dialog;
        }
    }
}
