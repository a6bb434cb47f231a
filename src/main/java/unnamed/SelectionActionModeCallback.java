/*
 * Drives the support-library action mode for a multi-selection. It inflates the menu, keeps the
 * title in step with the selected list, and forwards every lifecycle event to an optional
 * listener.
 */
package unnamed;

import android.content.Context;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.allara.teamwork.R;

import java.util.ArrayList;

/**
 * The message library's selection action mode: its menu offers open in chat, copy links, forward
 * and collect, and its title counts the selected items. Menu clicks and the mode's start and end
 * go to the ActionListener.
 */
public class SelectionActionModeCallback implements ActionMode.Callback {

    public interface ActionListener {
        void onPrepared();

        void onDestroyed();

        void onMenuItemClicked(MenuItem item);
    }

    private Context context;
    private ActionListener listener;
    /**
     * Starts empty, so the title reads a count of 0 before setItems is called. setItems keeps the
     * caller's list, not a copy, so the caller's later changes show at the next prepare.
     */
    private ArrayList<Attachment> items = new ArrayList<>();

    public SelectionActionModeCallback(Context context) {
        this.context = context;
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public void setItems(ArrayList<Attachment> items) {
        this.items = items;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.msg_lib_selection, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The count is read only here. After the selection changes, the mode must be invalidated
        // to rerun this and refresh the title.
        mode.setTitle(context.getString(R.string.th_selected, Integer.toString(items.size())));
        if (listener != null) {
            listener.onPrepared();
        }
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (listener != null) {
            listener.onMenuItemClicked(item);
        }
        // Reports every click as handled, even when there is no listener.
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        if (listener != null) {
            listener.onDestroyed();
        }
    }
}
