/*
 * Shows a message whose first album attachment appears as a round avatar with a title, inside a
 * tinted bubble on the anchor view that MessageViewHolder positions. The constructor fixes the
 * width limit and avatar size once. bind calls super.bind first, which tags itemView with the
 * message, then styles the bubble and picks the avatar source. A cached avatar file is loaded
 * directly; otherwise the remote URL is fetched into imageLoadCallback, which writes the bitmap to
 * the cache path and loads it again from there.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.view.BoundedLinearLayout;
import com.allara.teamwork.ui.view.CircularImageView;

import java.io.File;

import unnamed.AlbumMeta;
import unnamed.ChatMessageAdapter;
import unnamed.FilePaths;
import unnamed.ImageConstants;
import unnamed.ImageLoadCallback;
import unnamed.ImageLoader2;
import unnamed.LetterAvatarDrawable;
import unnamed.Message;
import unnamed.MessageItem;
import unnamed.SecureFileCrypto;
import unnamed.ServiceLocator;
import unnamed.StarredMessage;
import unnamed.UriUtils;
import unnamed.ViewUtils;

public class BubbleMessageViewHolder extends MessageViewHolder {

    public static final String BUBBLE_CLICK_EVENT = "EVENT_BUBBLE_CLICK";

    private CircularImageView iconView;

    private TextView titleView;

    private TextView subtitleView;

    private View bubbleLayout;

    /**
     * Bubble width limit in pixels, applied to the anchor view and used when measuring the reply
     * preview. The pixel width is truncated to int before the 3/5 scale, so all of it is integer
     * math: 360dp at density 3 gives 1080, then 648.
     */
    private int maxWidth;

    /**
     * Fixed 36dp edge in pixels, used for the icon's layout size and for the placeholder and
     * letter avatar drawables.
     */
    private int avatarSize;

    public BubbleMessageViewHolder(View itemView, ChatMessageAdapter adapter, ChatMessageAdapter.MessageActionListener listener) {
        super(itemView, adapter, listener);

        // Current bubble max width
        maxWidth = (int)ViewUtils.dpToPx(context, context.getResources().getConfiguration().screenWidthDp) * 3/5;

        avatarSize = (int)ViewUtils.dpToPx(context, 36);

        bubbleLayout = itemView.findViewById(R.id.bubble_layout);
        iconView = (CircularImageView)itemView.findViewById(R.id.bubble_icon);
        titleView = (TextView)itemView.findViewById(R.id.bubble_title);

        subtitleView = (TextView)itemView.findViewById(R.id.bubble_subtitle);

        // Only taps on the bubble report a file click, and they are skipped once the row has no
        // adapter position; taps elsewhere on the row reach the root listeners set in
        // MessageViewHolder.
        bubbleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (BubbleMessageViewHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    BubbleMessageViewHolder.this.listener.onFileClick(view, getAdapterPosition(), BUBBLE_CLICK_EVENT, null);
                }
            }
        });
    }

    @Override
    public void bind(MessageItem messageItem, ChatMessageAdapter adapter) {
        super.bind(messageItem, adapter);

        Message message = messageItem.getMessage();
        AlbumMeta albumMeta = (AlbumMeta)message.getMeta();
        // Only the first attachment is shown, so the album must hold at least one item.
        AlbumMeta.AttachmentItem attachmentItem = (AlbumMeta.AttachmentItem)albumMeta.getItems().get(0);

        String url = attachmentItem.getUrl();

        // Starred messages get the darker tint and starred text styles and hide the subtitle;
        // other messages show it. Visibility is set on every bind so a recycled row never keeps
        // the old value.
        Drawable drawable;
        if (message instanceof StarredMessage) {
            drawable = ViewUtils.getTintedDrawable(context, R.drawable.ic_test_bubble, R.color.dark_sent_message);
            TextViewCompat.setTextAppearance(titleView, R.style.SentStarredMessageText);
            TextViewCompat.setTextAppearance(subtitleView, R.style.SentStarredMessageStatusText);
            subtitleView.setVisibility(View.GONE);
        } else {
            drawable = ViewUtils.getTintedDrawable(context, R.drawable.ic_test_bubble, R.color.sent_message);
            TextViewCompat.setTextAppearance(titleView, R.style.SentMessageText);
            TextViewCompat.setTextAppearance(subtitleView, R.style.SentMessageStatusText);
            subtitleView.setVisibility(View.VISIBLE);
        }
        // Background and padding go on anchorView, 10dp to the sides and 8dp top and bottom; the
        // bound call after it casts anchorView to BoundedLinearLayout, so the layout must use that
        // type.
        ViewUtils.setBackgroundCompat(anchorView, drawable);

        int paddingH = (int) ViewUtils.dpToPx(context, 10);
        int paddingV = (int) ViewUtils.dpToPx(context, 8);
        anchorView.setPadding(paddingH, paddingV, paddingH, paddingV);

        // Bound the max width of LL
        ((BoundedLinearLayout) anchorView).setBound(maxWidth, 0);


        // The title is also the source for the letter avatar when there is no URL; an empty
        // preview name falls back to the unknown-contact string.
        String title;
        if (!TextUtils.isEmpty(attachmentItem.getPreviewName())) {
            title = attachmentItem.getPreviewName();
        } else {
            title = context.getString(R.string.chat_unknown_contact);
        }

        // The same callback object serves every bind, so this drops a remote avatar load still
        // pending from the previous binding.
        ServiceLocator.getImageLoader(context.getApplicationContext()).cancelRequest(imageLoadCallback);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)iconView.getLayoutParams();
        layoutParams.width = avatarSize;
        layoutParams.height = avatarSize;

        // Clear original
        iconView.setImageDrawable(null);
        iconView.setTag(message);
        if (!TextUtils.isEmpty(url)) {
            // The plain oval fills the slot while the avatar loads; the cache path comes from the
            // chat session id and the message, at index 0.
            iconView.setImageDrawable(createCircleDrawable(avatarSize));
            String photoLocalUri = FilePaths.getContactAvatarPath(context, adapter.getChatSession().getTbId(), message, 0);
            // A cached file is decoded straight into the icon. Without one, the remote image goes
            // to imageLoadCallback to be cached first, scaled down to at most 1600 pixels per side
            // and never scaled up.
            if ((new File(photoLocalUri)).exists()) {
                Uri uri = UriUtils.fromPath(photoLocalUri);
                ServiceLocator.getImageLoader(context).load(uri).fit().into(iconView);
            } else {
                ServiceLocator.getImageLoader(context).load(url).resize(1600, 1600).onlyScaleDown().into(imageLoadCallback);
            }
        } else {
            // Without a URL, a LetterAvatarDrawable is built from the title, white on the dark
            // secondary text color.
            int contactColor = ContextCompat.getColor(context, R.color.dark_secondary_text);
            iconView.setImageDrawable(new LetterAvatarDrawable(context, avatarSize, contactColor, Color.WHITE, title));
        }
        titleView.setText(title);

        // If reply present and the bubble is wider than the reply preview, stretch the preview to match parent.
        if (replyPreview != null && albumMeta.getReply() != null) {
            // Both views are measured with maxWidth as an unbounded hint and their widths
            // compared: a 500px bubble over a 300px preview makes the preview MATCH_PARENT;
            // otherwise it wraps its content.
            bubbleLayout.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(bubbleLayout.getMeasuredWidth(), View.MeasureSpec.EXACTLY));
            replyPreview.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(replyPreview.getMeasuredWidth(), View.MeasureSpec.EXACTLY));
            int mediaWidth = bubbleLayout.getMeasuredWidth();
            int textWidth = replyPreview.getMeasuredWidth();
            LinearLayout.LayoutParams previewLayoutParams = (LinearLayout.LayoutParams) replyPreview.getLayoutParams();
            if (mediaWidth > textWidth) {
                previewLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                previewLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            } else {
                previewLayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                previewLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            }
        }
    }

    /**
     * Returns an oval whose intrinsic size is size by size, used as the avatar placeholder.
     */
    private Drawable createCircleDrawable(int size) {
        GradientDrawable shape=new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setSize(size, size);
        return shape;
    }

    /**
     * Serves both as the load target and as the key for cancelRequest. On success it saves the
     * bitmap to the avatar path of the message tagged on itemView, and only if the save succeeds
     * loads that file into the icon.
     */
    private ImageLoadCallback imageLoadCallback = new ImageLoadCallback() {
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, ImageLoader2.Source imageType) {
            // Save photo
            if (itemView.getTag() != null && itemView.getTag() instanceof Message) {
                Message message = (Message)itemView.getTag();

                String photoLocalUri = FilePaths.getContactAvatarPath(context, adapter.getChatSession().getTbId(), message, 0);
                if (SecureFileCrypto.saveBitmap(bitmap, photoLocalUri, ImageConstants.IMAGE_COMPRESS_FORMAT, 100, true)) {

                    // Reapply
                    Uri uri = UriUtils.fromPath(photoLocalUri);
                    ServiceLocator.getImageLoader(context).load(uri).fit().into(iconView);
                }
            }
        }

        // Failure and start events change nothing, so the oval placeholder stays.
        @Override
        public void onLoadFailed(Drawable drawable) {
            // no-op
        }

        @Override
        public void onLoadStarted(Drawable drawable) {
            // no-op
        }
    };

}
