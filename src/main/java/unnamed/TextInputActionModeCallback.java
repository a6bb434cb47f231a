/*
 * Builds a single-line text field as the action mode's custom view and relays three things to the
 * listener: onReady when the mode is prepared, each change of the text, and onCleared when the
 * mode ends. The listener is read at each event, so it can be set or replaced while the mode
 * shows; with none set, events are dropped.
 */
package unnamed;

import android.content.Context;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

/**
 * An action mode whose bar is a text field (a search field). Its start, its end and every text
 * change go to the TextActionListener.
 */
public class TextInputActionModeCallback implements ActionMode.Callback {

    public interface TextActionListener {
        void onReady();

        void onCleared();

        void onTextChanged2(String query);
    }

    private Context context;
    private TextActionListener listener;

    public TextInputActionModeCallback(Context context) {
        this.context = context;
    }

    public void setListener(TextActionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        EditText input = new EditText(context);
        input.setSingleLine(true);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null) {
                    // Sends the whole current text on every change, not only the edited part:
                    // typing "ab" sends "a" and then "ab".
                    listener.onTextChanged2(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mode.setCustomView(input);
        input.requestFocus();
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        if (listener != null) {
            // Runs each time the mode is prepared, including after every invalidate, so onReady
            // can fire more than once per mode.
            listener.onReady();
        }
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // No menu items are handled here.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        if (listener != null) {
            listener.onCleared();
        }
    }
}
