/*
 * Dispatches row events of the chat list by event name on the item now at that position: selection
 * changes go through the fragment's MessageSelectionController and end with a row refresh, quote
 * taps look the quoted message up in the fragment's id map, and load more hands off to the message
 * list controller. Events on an item of the wrong kind are ignored.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import com.allara.teamwork.ui.chat.ChatFragment;
import com.allara.teamwork.ui.chat.view.MessageSelectionController;

import java.math.BigInteger;

import org.json.JSONObject;

/**
 * The taps every message row and the "load more" row send: a long press starts select mode and
 * selects the row, a tap toggles the row while select mode is on and otherwise resends a failed
 * own message, a tap on a quote scrolls to the quoted message, and "load more" reads the next
 * older page.
 */
public class TextMessageHandler extends ChatEventHandler {

    public TextMessageHandler(ChatFragment chatFragment) {
        super(chatFragment);
    }

    public void onEvent(View sender, int position, String event, Bundle arg) {
        // The position can be stale once the list has changed, so out-of-range events are dropped
        // instead of indexing past the list.
        if (position < 0 || position >= chatFragment.getChatItems().size()) {
            return;
        }
        ChatItem item = chatFragment.getChatItems().get(position);
        switch (event) {
            case "EVENT_MESSAGE_LONG_CLICK":
                if (item instanceof MessageItem) {
                    MessageSelectionController selection = chatFragment.getSelectionView();
                    // Select mode is started only once; a further long press while it is on just
                    // toggles that row.
                    if (!selection.isActionModeActive()) {
                        selection.startActionMode();
                    }
                    toggleSelection((MessageItem) item);
                }
                break;
            case "EVENT_MESSAGE_SELECTED_CLICK":
                if (item instanceof MessageItem) {
                    if (chatFragment.getSelectionView().isActionModeActive()) {
                        toggleSelection((MessageItem) item);
                    } else {
                        handleMessageClick(((MessageItem) item).getMessage());
                    }
                }
                break;
            case "EVENT_MESSAGE_REPLY_CLICK":
                if (item instanceof MessageItem) {
                    showQuotedMessage(((MessageItem) item).getMessage());
                }
                break;
            case "EVENT_LOAD_MORE_BUTTON_CLICK":
                // isLoading keeps a second request from starting while one runs; the row is
                // redrawn in its loading state before the history load begins.
                if (item instanceof DividerItem && !((DividerItem) item).isLoading()) {
                    ((DividerItem) item).setLoading(true);
                    chatFragment.refreshChatItem(item);
                    chatFragment.getMessageListController().loadHistory();
                }
                break;
        }
    }

    private void toggleSelection(MessageItem item) {
        MessageSelectionController selection = chatFragment.getSelectionView();
        if (selection.isSelected(item)) {
            selection.deselect(item);
            // The row state's hidden flag follows selection: set while selected, cleared when
            // deselected.
            item.getState().setHidden(false);
        } else {
            selection.select(item);
            item.getState().setHidden(true);
        }
        chatFragment.refreshChatItem(item);
        // Makes the action mode prepare its bar again after each change.
        selection.invalidateActionMode();
    }

    /**
     * The quoted message is found among the loaded rows by its server id.
     */
    private void showQuotedMessage(Message message) {
        JSONObject reply = message.getMeta().getReply();
        // No reply, or a reply without an id, gives an empty string and nothing happens.
        String id = reply != null ? reply.optString("id") : "";
        if (id.length() > 0) {
            // The id must be a decimal number for BigInteger; only messages already in the id map
            // are found, so a quote of an unloaded message does not scroll.
            MessageItem quoted = chatFragment.getChatItemsById().get(Message.MessageId.ofId(new BigInteger(id)));
            int index = quoted != null ? chatFragment.getChatItems().indexOf(quoted) : -1;
            if (index >= 0) {
                chatFragment.scrollToPosition(index, 0);
            }
        }
    }
}
