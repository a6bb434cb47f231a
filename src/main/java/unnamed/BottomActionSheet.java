/*
 * Shows a bottom sheet with two buttons. Each click goes to an optional ActionListener and then
 * dismisses the sheet. Values set through the setters are read when setupDialog builds the
 * content. A sheet callback also dismisses the fragment once the sheet is dragged fully hidden.
 */
package unnamed;

import android.app.Dialog;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.TextView;
import com.allara.teamwork.R;

public class BottomActionSheet extends BottomSheetDialogFragment {
    private ActionListener listener;
    /**
     * This value is applied to the second button only inside setupDialog, so
     * setSecondButtonVisibility takes effect only if it is called before the dialog is set up.
     */
    private int secondButtonVisibility = View.VISIBLE;

    private TextView firstButton, secondButton;

    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Hiding the sheet by dragging ends the fragment through the same dismiss path as a
            // button click.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.layout_bottom_action_sheet, null);
        dialog.setContentView(contentView);

        firstButton = contentView.findViewById(R.id.button1);
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFirstClick();
                }
                // Dismiss runs whether or not a listener has been set.
                dismiss();
            }
        });

        secondButton = contentView.findViewById(R.id.button2);
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSecondClick();
                }
                dismiss();
            }
        });
        secondButton.setVisibility(secondButtonVisibility);

        // The sheet container is the content view's parent. Its layout params are cast to
        // CoordinatorLayout.LayoutParams to reach the behavior, and the callback is attached only
        // when that behavior is a BottomSheetBehavior.
        View parent = ((View) contentView.getParent());
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(sheetCallback);
        }
    }

    public void setSecondButtonVisibility(int visibility) {
        this.secondButtonVisibility = visibility;
    }

    public static interface ActionListener {
        public void onFirstClick();
        public void onSecondClick();
    }
}
