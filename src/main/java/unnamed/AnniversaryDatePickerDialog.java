/*
 * Dialog fragment that lets the user pick a month and a day on two number pickers and reports the
 * pair to a DatePickedListener, or reports a cancel. The day picker's upper bound follows the
 * chosen month: 31, 30, or 29 for month 2, because no year is involved. Initial values come from
 * the two-argument constructor and are applied in onCreateView. They and the listener live only in
 * fields, so an instance re-created through the empty constructor starts at month 1, day 1 with no
 * listener. show and onDismiss keep the flag that isShowing reports.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;
import com.allara.teamwork.R;

public class AnniversaryDatePickerDialog extends DialogFragment {

    public static final String TAG = "AnniversaryDatePickerDialog";

    /**
     * Callbacks from the two buttons: onDateSet receives the picker values at click time, and
     * onCancel is called from the cancel button.
     */
    public interface DatePickedListener {
        void onDateSet(int month, int day);
        void onCancel();
    }

    private DatePickedListener listener;
    private NumberPicker monthPicker;
    private NumberPicker dayPicker;
    private TextView positiveButton;
    private TextView negativeButton;

    /**
     * Defaults for the empty constructor; each value is range-checked before it reaches a picker.
     */
    private int initialMonth = 1;
    private int initialDay = 1;

    public void setListener(DatePickedListener listener) {
        this.listener = listener;
    }

    private boolean showing;
    /**
     * Adds the fragment with commitAllowingStateLoss so showing it after the host saved its state
     * does not throw; the flag is set at once, before the commit runs.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
        showing = true;
    }

    /**
     * Clears the flag on every dismissal, including the dismissAllowingStateLoss calls from either
     * button.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        showing = false;
        super.onDismiss(dialog);
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Needed so the framework can re-create the fragment; month and day stay at 1.
     */
    public AnniversaryDatePickerDialog() {
    }

    public AnniversaryDatePickerDialog(int initialMonth, int initialDay) {
        this.initialMonth = initialMonth;
        this.initialDay = initialDay;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.layout_anniversary_datepicker_dialog, container);

        monthPicker = (NumberPicker) v.findViewById(R.id.monthNumberPicker);
        monthPicker.setMaxValue(12);
        monthPicker.setMinValue(1);
        // Each month change resets the day range. Moving from month 1 to month 4 lowers the
        // maximum from 31 to 30. Values outside 1..12 take the default branch and leave the range
        // as it was.
        monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                switch (newVal) {
                    case 1:
                    case 3:
                    case 5:
                    case 7:
                    case 8:
                    case 10:
                    case 12:
                        dayPicker.setMinValue(1);
                        dayPicker.setMaxValue(31);
                        break;
                    case 4:
                    case 6:
                    case 9:
                    case 11:
                        dayPicker.setMinValue(1);
                        dayPicker.setMaxValue(30);
                        break;
                    case 2:
                        dayPicker.setMinValue(1);
                        dayPicker.setMaxValue(29);
                        break;
                    default:
                        break;
                }
            }
        });
        // Months outside 1..12, such as 0 or 13, are skipped.
        if (initialMonth > 0 && initialMonth <= 12)
            monthPicker.setValue(initialMonth);

        dayPicker = (NumberPicker) v.findViewById(R.id.dayNumberPicker);
        dayPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // do nothing
            }
        });



        // Sets the day range for the starting month, mirroring the listener above. It must run
        // before dayPicker.setValue so the initial day is applied against the right range. For
        // initialMonth 2 the range becomes 1..29; an invalid month keeps the layout's range.
        switch (initialMonth) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                dayPicker.setMinValue(1);
                dayPicker.setMaxValue(31);
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                dayPicker.setMinValue(1);
                dayPicker.setMaxValue(30);
                break;
            case 2:
                dayPicker.setMinValue(1);
                dayPicker.setMaxValue(29);
                break;
            default:
                break;
        }

        // Only 1..31 is checked here, so month 4 with day 31 still reaches setValue against a
        // 1..30 range.
        if (initialDay > 0 && initialDay <= 31)
            dayPicker.setValue(initialDay);

        positiveButton = (TextView) v.findViewById(R.id.dialog_accept);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Values are read at click time, so they include any scrolling the user did after
                // the initial values were set.
                int month = monthPicker.getValue();
                int day = dayPicker.getValue();

                if (listener != null) {
                    listener.onDateSet(month, day);
                }
                // Dismisses after notifying and allows state loss, so a click that lands near a
                // state save does not throw.
                dismissAllowingStateLoss();
            }
        });

        negativeButton = (TextView) v.findViewById(R.id.dialog_cancel);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCancel();
                }
                dismissAllowingStateLoss();
            }
        });

        return v;
    }
}
