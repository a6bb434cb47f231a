/*
 * Opens a shared-contact message in a detail screen, which is given the first item's URL as the
 * download source and a local contact path as the destination.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.allara.teamwork.ui.chat.ChatFragment;
import com.allara.teamwork.ui.multimedia.ShareContactDetailActivity;

public class ShareContactHandler extends ChatEventHandler {
    public ShareContactHandler(ChatFragment chatFragment) {
        super(chatFragment);
    }

    public void onEvent(View sender, int position, String event, Bundle arg) {
        switch (event) {
            case "EVENT_BUBBLE_CLICK":
                openShareContact(sender, position, event, arg);
                break;
        }
    }

    private void openShareContact(View sender, int position, String event, Bundle arg) {
        Message message = ((MessageItem) chatFragment.getChatAdapter().getItem(position)).getMessage();
        // Runs the pre-check first. Then the first album item's URL becomes the source, and
        // FilePaths gives the destination for index 0.
        if (handleMessageClick(message)) {
            return;
        }

        AlbumMeta albumMeta = (AlbumMeta) message.getMeta();
        String srcPath = albumMeta.getItems().get(0).getUrl();
        String filePath = FilePaths.getContactPath(getHostActivity(), chatFragment.getAccount().getTbId(),
                message, 0);

        Intent intent = new Intent(getHostActivity(), ShareContactDetailActivity.class);
        // Export mode is off, and IS_FRIEND_MESSAGE is true only for a FlaggedMessage.
        intent.putExtra("export_mode", false);
        intent.putExtra("download_path", srcPath);
        intent.putExtra("dest_path", filePath);

        if (message instanceof FlaggedMessage) {
            intent.putExtra("IS_FRIEND_MESSAGE", true);
        } else {
            intent.putExtra("IS_FRIEND_MESSAGE", false);
        }

        chatFragment.startActivity(intent);
    }
}
