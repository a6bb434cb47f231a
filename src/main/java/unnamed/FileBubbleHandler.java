/*
 * Handles taps on a file message bubble. After the shared pre-check, the message's transfer state
 * decides whether the tap opens the file, opens it as an attachment, or cancels the running
 * download.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import com.allara.teamwork.ui.chat.ChatFragment;

public class FileBubbleHandler extends ChatEventHandler {
    public FileBubbleHandler(ChatFragment chatFragment) {
        super(chatFragment);
    }

    public void onEvent(View sender, int position, String event, Bundle arg) {
        switch (event) {
            case "EVENT_BUBBLE_CLICK":
                openFileOrDownload(sender, position, event, arg);
                break;
        }
    }

    private void openFileOrDownload(View sender, int position, String event, Bundle arg) {
        MessageItem messageItem = (MessageItem) chatFragment.getChatAdapter().getItem(position);
        Message message = messageItem.getMessage();
        // Returns early when the pre-check consumes the tap or the album meta has no items. The
        // first item is needed only for its URL when a download is cancelled.
        if (handleMessageClick(message)) {
            return;
        }

        AlbumMeta fileMetaData = (AlbumMeta) message.getMeta();
        TransferState transferState = (TransferState) messageItem.getState();

        if (fileMetaData.getItems() == null || fileMetaData.getItems().size() <= 0) {
            return;
        }

        AlbumMeta.AttachmentItem attachmentItem = fileMetaData.getItems().get(0);

        // Normal opens the file from the message, Completed opens it through the attachment path
        // with the constant 11, and Downloading cancels the first item's download. Sending has no
        // branch, so a tap while sending does nothing.
        switch (transferState.getTransferState()) {
            case Normal:
                FileOpener.openFileFromMessage(getHostContext(), chatFragment.getAccount().getTbId(), message, 0);
                break;

            case Completed:
                FileOpener.openMessageAttachment(chatFragment, chatFragment.getAccount().getTbId(),
                        message, 0, 11);
                break;

            case Downloading:
                FileOpener.cancelFileDownload(attachmentItem.getUrl());
                break;
        }
    }
}
