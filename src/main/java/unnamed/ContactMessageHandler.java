/*
 * Handles a row's events for a message whose meta is an AlbumMeta, and acts only on the album's
 * first item. onEvent first lets the base handler take the click. Otherwise it dispatches on the
 * event name: bubble and download clicks act on the row's transfer state. "More" opens a dialog
 * whose callback decrypts the stored video into the app's shared folder and asks the media scanner
 * to index the copy. Event names other than these three are ignored.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.chat.ChatFragment;

import java.io.File;

/**
 * The taps of a video row: the video plays once it is on this device and is downloaded before
 * that (a tap while it downloads cancels); "more" offers to save it to the gallery.
 */
public class ContactMessageHandler extends ChatEventHandler {

    public ContactMessageHandler(ChatFragment chatFragment) {
        super(chatFragment);
    }

    public void onEvent(View sender, int position, String event, Bundle arg) {
        MessageItem item = (MessageItem) chatFragment.getChatAdapter().getItem(position);
        final Message message = item.getMessage();
        // When the base handler consumes the click, nothing else happens here.
        if (handleMessageClick(message)) {
            return;
        }
        AlbumMeta meta = (AlbumMeta) message.getMeta();
        // An album with no items has no file to open, cancel or save.
        if (meta.getItems().isEmpty()) {
            return;
        }
        final int tbId = chatFragment.getAccount().getTbId();
        switch (event) {
            case "EVENT_BUBBLE_CLICK":
            case "EVENT_DOWNLOAD_BUTTON_CLICK":
                TransferState state = (TransferState) item.getState();
                // Completed opens the local file. Downloading cancels the transfer by the first
                // item's URL. Every other state goes through openFileFromMessage.
                switch (state.getTransferState()) {
                    case Completed:
                        FileOpener.openMessageAttachment(chatFragment, tbId, message, 0, 11);
                        break;
                    case Downloading:
                        FileOpener.cancelFileDownload(meta.getItems().get(0).getUrl());
                        break;
                    default:
                        FileOpener.openFileFromMessage(getHostContext(), tbId, message, 0);
                        break;
                }
                break;
            case "EVENT_MORE_BUTTON_CLICK":
                SaveToGalleryDialog dialog = new SaveToGalleryDialog(getHostContext());
                dialog.setListener(new SaveToGalleryDialog.OnSaveListener() {
                    @Override
                    public void onSaveToGallery() {
                        // The stored video is decrypted into a copy named after the server id. For
                        // example, message id 42 gives video_42.mp4 in the app's shared folder.
                        File video = new File(FilePaths.getVideoPath(getHostContext(), tbId, message, 0));
                        File copy = new File(StoragePaths.getTeamworkDir(getHostContext()), "video_" + message.getId() + ".mp4");
                        if (video.exists()) {
                            SecureFileCrypto.decryptFile(video, copy);
                        }
                        // This check runs even when there was no stored video to decrypt, so a
                        // copy left by an earlier save is still scanned. The failure toast shows
                        // only when no copy exists at all.
                        if (copy.exists()) {
                            FileUtils.scanMediaFile(getHostContext(), copy.getPath());
                        } else {
                            Toast.makeText(getHostContext(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                dialog.show(getHostActivity().getSupportFragmentManager(), "SaveToGalleryDialog");
                break;
        }
    }
}
