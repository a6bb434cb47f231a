/*
 * Only the first seven methods must be implemented. onClear, onDelete and onClose default to doing
 * nothing, so a tab overrides them only when it reacts to those calls.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Implemented by the message library tabs, which the library screen notifies of its modes:
 * selection start (onEdit) and end (onShare), search start (onCopy) and end (onMove), a cleared
 * selection (onDeleteAll), a collected item (onItemSelected) and search results for one type
 * (onActionPerformed with the query, the type key and the matching messages).
 */
public interface ItemActionListener {
    void onEdit();

    void onShare();

    void onCopy();

    void onMove();

    void onDeleteAll();

    void onItemSelected(Attachment item);

    void onActionPerformed(String query, String type, ArrayList<Message> messages);

    default void onClear() {
    }

    default void onDelete() {
    }

    default void onClose() {
    }
}
