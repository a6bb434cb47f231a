/*
 * Sends the event strings of a voice row to the chat fragment's sender and list controller, after
 * checking that the position still points at a MessageItem. A bubble tap goes only through the
 * shared click handling. A play tap tries that first, then toggles playback. A seek tap always
 * starts playback. The two cloud events reload the row or redraw it.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import com.allara.teamwork.ui.chat.ChatFragment;

/**
 * The taps of a voice row: play or pause it, move in it, fetch it again from the server when it
 * is not on this device ("cloud"), and resend it when it failed.
 */
public class VoiceMessageHandler extends ChatEventHandler {

    public VoiceMessageHandler(ChatFragment chatFragment) {
        super(chatFragment);
    }

    public void onEvent(View sender, int position, String event, Bundle arg) {
        // An out-of-range index or a row that is not a message ends the call quietly, before get
        // or the cast could throw.
        if (position < 0 || position >= chatFragment.getChatItems().size()
                || !(chatFragment.getChatItems().get(position) instanceof MessageItem)) {
            return;
        }
        MessageItem item = (MessageItem) chatFragment.getChatItems().get(position);
        Message message = item.getMessage();
        switch (event) {
            case "EVENT_BUBBLE_CLICK":
                handleMessageClick(message);
                break;
            case "EVENT_PLAY_BUTTON_CLICK":
                // A true answer from handleMessageClick means the tap was taken care of, so
                // playback is left alone.
                if (handleMessageClick(message)) {
                    return;
                }
                if (((PagingState) item.getState()).isLoading()) {
                    chatFragment.getChatSender().stop();
                } else {
                    chatFragment.getChatSender().play(message);
                }
                break;
            case "EVENT_SEEKBAR_CLICK":
                chatFragment.getChatSender().play(message);
                break;
            case "EVENT_CLOUD_BUTTON_CLICK":
                chatFragment.getMessageListController().refreshItem(item);
                break;
            case "EVENT_CLOUDING_FINISH":
                chatFragment.refreshChatItem(item);
                break;
        }
    }
}
