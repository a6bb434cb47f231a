/*
 * Base for chat event handlers: it holds the fragment the handlers act on and a shared pre-check
 * for taps on messages. Subclasses call handleMessageClick first and stop when it returns true.
 */
package unnamed;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.allara.teamwork.ui.chat.ChatFragment;
import com.allara.teamwork.R;

public class ChatEventHandler {
    ChatFragment chatFragment;

    public ChatEventHandler(ChatFragment chatFragment) {
        this.chatFragment = chatFragment;
    }

    /**
     * Returns true when the tap is consumed. Only a StarredMessage with status 0 qualifies, and
     * meta type 7 is passed through as unhandled. For any other meta type, a message with cached
     * media is sent again through the message sender with the chat key; otherwise a sync-failed
     * toast is shown. Either way the tap counts as handled.
     */
    protected boolean handleMessageClick(Message message) {
        boolean handled = false;

        if (message instanceof StarredMessage && message.getStatus() == 0) {
            switch (message.getMetaType()) {
                case 7:
                    break;

                default: {
                    if (message.isMediaCached(
                            chatFragment.getActivity().getApplicationContext(), chatFragment.getAccount().getTbId())) {
                        chatFragment.getApp().getMessageSender().sendMessage(chatFragment.getChatKey(), (StarredMessage) message, true);
                    } else {
                        Toast.makeText(chatFragment.getActivity(), R.string.msg_sync_failed, Toast.LENGTH_SHORT).show();
                    }
                    handled = true;
                }
                break;
            }
        }

        return handled;
    }

    /**
     * Returns null when no fragment was supplied, instead of throwing.
     */
    protected FragmentActivity getHostActivity() {
        return chatFragment != null ? chatFragment.getActivity() : null;
    }

    protected Context getHostContext() {
        return chatFragment != null ? chatFragment.getContext() : null;
    }
}
