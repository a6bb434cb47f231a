/*
 * Handles two taps on a blast message: the cover image opens a full-screen preview with a
 * shared-element transition, and read-more opens the message's URL in a web view. Both read the
 * BlastMetaData of the item at the tapped adapter position.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.view.View;

import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.chat.ChatFragment;
import com.allara.teamwork.ui.multimedia.MultimediaItem;
import com.allara.teamwork.ui.multimedia.QuickImagePreviewActivity;

import java.util.HashMap;

public class ImageCoverHandler extends ChatEventHandler {
    public ImageCoverHandler(ChatFragment chatFragment) {
        super(chatFragment);
    }

    public void onEvent(View sender, int position, String event, Bundle arg) {
        switch (event) {
            case "EVENT_COVER_CLICK":
                openCoverPreview(sender, position, event, arg);
                break;

            case "EVENT_READMORE_CLICK":
                openReadMore(sender, position, event, arg);
                break;
        }
    }

    /**
     * Same flow as the cover preview in AttachmentHandler: the remote cover URL plus the local
     * cache path, animated from the tapped view under the "VIEW_TRANSITION_MAIN_IMAGE" name.
     */
    private void openCoverPreview(View sender, int position, String event, Bundle arg) {
        MessageItem messageItem = (MessageItem) chatFragment.getChatAdapter().getItem(position);
        Message message = messageItem.getMessage();
        BlastMetaData blastMetaData = (BlastMetaData) message.getMeta();

        Intent intent = new Intent(chatFragment.getActivity(), QuickImagePreviewActivity.class);
        String cachePath = FilePaths.getCoverImagePath(chatFragment.getActivity(),
                chatFragment.getAccount().getTbId(), message);

        intent.putExtra("EXTRA_IMAGE_ITEM",
                new MultimediaItem(blastMetaData.getCoverUrl(), cachePath, null, null, true, false));

        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(chatFragment.getActivity(),
                new Pair<View, String>(sender, "VIEW_TRANSITION_MAIN_IMAGE"));
        ActivityCompat.startActivity(chatFragment.getActivity(), intent,
                optionsCompat.toBundle());
    }

    private void openReadMore(View sender, int position, String event, Bundle arg) {
        MessageItem item = (MessageItem) chatFragment.getChatAdapter().getItem(position);
        Message message = item.getMessage();
        BlastMetaData blastMetaData = (BlastMetaData) message.getMeta();

        // Passes the session and message ids to the web view in a bundle. The sender type goes
        // under "EXTRA_CHATSESSION_TBID", the encryption flag under "EXTRA_CHATSESSION_IS_GROUP",
        // and the message id as a string.
        Bundle ext = new Bundle();
        ext.putInt("EXTRA_CHATSESSION_TBID", message.getSenderType());
        ext.putBoolean("EXTRA_CHATSESSION_IS_GROUP", message.isEncrypted());
        ext.putString("EXTRA_MESSAGE_ID", message.getId().toString());

        // The header-hiding parameters are copied into a new map. The blast title is shown, and
        // the app parameters go as a separate argument.
        HashMap<String, String> headers = new HashMap<>();
        headers.putAll(WebUrlParams.buildHideHeaderParams(chatFragment.getContext()));

        UrlOpener.openBlastWebView((BaseActivity) chatFragment.getActivity(), blastMetaData.getUrl(), blastMetaData.getTitle(),
                headers, WebUrlParams.buildXtwAppParams(chatFragment.getAccount()), ext);
    }
}
