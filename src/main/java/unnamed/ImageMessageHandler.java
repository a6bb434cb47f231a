/*
 * Dispatches a chat row's events by their string name; any event other than the two handled here
 * is ignored.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import com.allara.teamwork.ui.chat.ChatFragment;

/**
 * The taps of a text row: a link in the text shows the link actions (copy, open), its link
 * preview opens in the browser.
 */
public class ImageMessageHandler extends ChatEventHandler {

    public ImageMessageHandler(ChatFragment chatFragment) {
        super(chatFragment);
    }

    public void onEvent(View sender, int position, String event, Bundle arg) {
        switch (event) {
            case "EVENT_LINK_CLICK":
                // Without a url in the bundle the tap does nothing.
                if (arg != null && arg.getString("url") != null) {
                    chatFragment.getSelectionPopup().show(arg.getString("url"));
                }
                break;
            case "EVENT_LINK_PREVIEW_CLICK":
                // The row at position must be a MessageItem, and further down its meta must be
                // TextContent, or the casts throw.
                Message message = ((MessageItem) chatFragment.getChatAdapter().getItem(position)).getMessage();
                // The inherited handleMessageClick gets the tap first; when it returns true the
                // preview is not opened.
                if (handleMessageClick(message)) {
                    return;
                }
                TextContent.LinkPreview preview = ((TextContent) message.getMeta()).getLinkPreview();
                if (preview != null) {
                    UrlOpener.openUrl(chatFragment.getContext(), preview.getUrl());
                }
                break;
        }
    }
}
