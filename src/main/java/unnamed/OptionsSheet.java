/*
 * Shows a bottom sheet with two option rows. Tapping either row calls the matching listener
 * method, if a listener is set, and then closes the sheet. Swiping the sheet hidden also dismisses
 * the fragment, through the behavior callback installed at the end of setupDialog.
 */
package unnamed;

import android.app.Dialog;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.LinearLayout;
import com.allara.teamwork.R;

public class OptionsSheet extends BottomSheetDialogFragment {
    public interface OptionsListener {
        void onFirstOption();

        void onSecondOption();
    }

    /**
     * Held in a plain field and read at click time, so it can be set any time before a tap. A
     * fragment re-created by the framework starts without one, and taps then only close the sheet.
     */
    private OptionsListener listener;
    public void setListener(OptionsListener listener) {
        this.listener = listener;
    }

    /**
     * Ends the fragment when the sheet reaches the hidden state, so a swipe closes it just as the
     * option rows do.
     */
    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        View view = View.inflate(getContext(), R.layout.options_sheet, null);
        dialog.setContentView(view);

        LinearLayout firstButton = (LinearLayout) view.findViewById(R.id.firstButton);
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onFirstOption();
                }

                // The listener runs before dismiss, while the fragment is still shown.
                dismiss();
            }
        });

        LinearLayout secondButton = (LinearLayout) view.findViewById(R.id.secondButton);
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSecondOption();
                }

                dismiss();
            }
        });

        // The behavior lives on the layout params of the container that setContentView placed the
        // view into. The null and type check skips the callback when no bottom sheet behavior is
        // present.
        View parent = (View) view.getParent();
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) parent.getLayoutParams()).getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(sheetCallback);
        }
    }
}
