/*
 * Opens a multi-image message in the image preview, starting at the first image. Nothing opens if
 * the pre-check consumes the tap or the message's status is one of those excluded below.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import com.allara.teamwork.ui.chat.ChatFragment;
import com.allara.teamwork.ui.multimedia.MultimediaItem;

import java.util.ArrayList;

public class MultiImageHandler extends ChatEventHandler {
    public MultiImageHandler(ChatFragment chatFragment) {
        super(chatFragment);
    }

    public void onEvent(View sender, int position, String event, Bundle arg) {
        switch (event) {
            case "EVENT_BUBBLE_CLICK":
                openImageGallery(sender, position, event, arg);
                break;
        }
    }

    private void openImageGallery(View sender, int position, String event, Bundle arg) {
        Message message = ((MessageItem) chatFragment.getChatAdapter().getItem(position)).getMessage();
        if (handleMessageClick(message)) {
            return;
        }

        AlbumMeta albumMeta = (AlbumMeta) message.getMeta();
        ArrayList<AlbumMeta.AttachmentItem> items = albumMeta.getItems();
        int messageStatus = message.getStatus();

        // Statuses 2, 8 and 3 leave the tap ignored, and any other status opens the preview.
        if (messageStatus != 2 &&
                messageStatus != 8 &&
                messageStatus != 3) {

            ArrayList<MultimediaItem> mediaItems = new ArrayList<>();
            // Each image's cache path comes from its index, so image i is cached apart from the
            // others. The same URL and path fill both pairs of MultimediaItem fields.
            for (int i = 0; i < items.size(); i++) {
                AlbumMeta.AttachmentItem attachment = items.get(i);
                String cachePath = FilePaths.getImagePath(chatFragment.getContext(), chatFragment.getAccount().getTbId(), message, i);
                mediaItems.add(new MultimediaItem(attachment.getUrl(), cachePath, attachment.getUrl(),
                        cachePath, true, false));
            }

            // The session and message ids ride along with the preview, which opens at index 0 with
            // -1 as the final argument.
            Bundle extra = new Bundle();
            extra.putInt("EXTRA_TBID", message.getSenderType());
            extra.putBoolean("EXTRA_CHATSESSION_IS_GROUP", message.isEncrypted());
            extra.putString("EXTRA_MESSAGE_ID", message.getId().toString());

            UrlOpener.openImagePreview(chatFragment, mediaItems, 0, extra, -1);
        }
    }
}
