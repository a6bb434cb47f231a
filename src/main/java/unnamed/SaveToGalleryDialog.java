/*
 * Shows an options dialog whose single entry is save to gallery. Labels and action keys are kept
 * in two parallel lists, so a tapped row index maps to its action, and the save action calls the
 * listener. The fragment retains its instance, so the lists and the listener survive a
 * configuration change.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import com.allara.teamwork.R;

public class SaveToGalleryDialog extends DialogFragment {
    static final String SAVE_ACTION = "ACTION_SAVE_TO_GALLERY";

    public interface OnSaveListener {
        void onSaveToGallery();
    }

    /**
     * Parallel lists: the label at index i belongs to the action at index i.
     */
    private ArrayList<String> labels;
    private ArrayList<String> actions;
    private OnSaveListener listener;

    public void setListener(OnSaveListener listener) {
        this.listener = listener;
    }

    public SaveToGalleryDialog() {
        setRetainInstance(true);
    }

    public SaveToGalleryDialog(Context context) {
        setRetainInstance(true);

        labels = new ArrayList<>();
        actions = new ArrayList<>();

        labels.add(context.getString(R.string.save_to_gallery));
        actions.add(SAVE_ACTION);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // After the no-argument constructor the lists are still null, so they are filled here from
        // the activity's resources.
        if (labels == null) {
            labels = new ArrayList<>();
            actions = new ArrayList<>();

            labels.add(getActivity().getString(R.string.save_to_gallery));
            actions.add(SAVE_ACTION);
        }

        String[] items = labels.toArray(new String[labels.size()]);
        builder.setTitle(R.string.options);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The index of the tapped row points into the array built from labels, so it picks
                // the matching action.
                String action = actions.get(which);
                // Actions other than SAVE_ACTION do nothing. The list dialog closes itself after
                // the tap either way.
                switch (action) {
                    case SAVE_ACTION: {
                        if (listener != null) {
                            listener.onSaveToGallery();
                        }

                        break;
                    }
                }
            }
        });

        return builder.create();
    }
}
