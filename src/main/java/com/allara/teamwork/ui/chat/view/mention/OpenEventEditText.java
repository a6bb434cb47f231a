/*
 * Extends EditText with two hooks that see events before the default handling: a selection-change
 * listener and a pre-IME key listener. Each listener returns true to claim the event, and the
 * built-in handling then runs only when no listener is set or it returns false.
 */
package com.allara.teamwork.ui.chat.view.mention;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class OpenEventEditText extends EditText {
    public void setOnSelectionChangeListener(SelectionChangeListener listener) {
        selectionListener = listener;
    }

    private SelectionChangeListener selectionListener;

    public void setOnKeyPreImeListener(KeyPreImeListener listener) {
        keyPreImeListener = listener;
    }

    private KeyPreImeListener keyPreImeListener;

    public OpenEventEditText(Context context) {
        super(context);
    }

    public OpenEventEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OpenEventEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This constructor exists only on Lollipop and later.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OpenEventEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // A listener returning true skips EditText's own selection handling for this change.
        if (selectionListener == null || !selectionListener.onSelectionChanged2(selStart, selEnd)) {
            super.onSelectionChanged(selStart, selEnd);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Pre-IME keys, such as back while the keyboard is open, reach the listener before the
        // input method sees them.
        boolean isHandled = keyPreImeListener != null && keyPreImeListener.onKeyPreIme2(keyCode, event);
        if (!isHandled) {
            isHandled = super.onKeyPreIme(keyCode, event);
        }

        return isHandled;
    }

    public interface SelectionChangeListener {
        public boolean onSelectionChanged2(int selStart, int selEnd);
    }

    public interface KeyPreImeListener {
        public boolean onKeyPreIme2(int keyCode, KeyEvent event);
    }
}
