/*
 * Shows a file attachment message: a cropped preview image, the file name, a detail line, and a
 * download, progress or file-type indicator chosen by the transfer state. Sizes are fixed in the
 * constructor; mediaWidth and mediaHeight are then rescaled on each bind to the attachment's
 * aspect ratio, and those values carry into the next bind. A cached preview file is loaded
 * directly; otherwise the remote image goes to imageLoadCallback, which caches and reloads it,
 * guarded by pendingPreviewPath. The callback reads the message from the itemView tag that
 * super.bind sets.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.view.BoundedLinearLayout;
import com.allara.teamwork.ui.view.TopCropImageView;
import com.allara.teamwork.ui.view.ProgressButton;

import java.io.File;

import unnamed.AlbumMeta;
import unnamed.ChatMessageAdapter;
import unnamed.FileHelper;
import unnamed.FileIconMap;
import unnamed.FilePaths;
import unnamed.FileUtils;
import unnamed.ImageConstants;
import unnamed.ImageLoadCallback;
import unnamed.ImageLoader2;
import unnamed.Message;
import unnamed.MessageItem;
import unnamed.SecureFileCrypto;
import unnamed.ServiceLocator;
import unnamed.StarredMessage;
import unnamed.TransferState;
import unnamed.UriUtils;
import unnamed.ViewUtils;

public class MediaMessageViewHolder extends MessageViewHolder {

    public static final String BUBBLE_CLICK_EVENT = "EVENT_BUBBLE_CLICK";

    private ImageView downloadIcon;

    private ProgressButton progressButton;

    private ImageView fileIcon;

    private TextView titleView;

    private TextView detailView;

    private View bubbleLayout;

    private TopCropImageView mediaView;

    /**
     * maxWidth is two thirds of the screen in pixels, truncated before the scale: 1080px gives
     * 720. The media area is 20dp narrower and half as tall, so at density 3 it starts at 660 by
     * 330.
     */
    private int maxWidth;

    private int mediaWidth;

    private int mediaHeight;

    // Preview path awaited from the remote load, or null when no remote load is expected.
    private String pendingPreviewPath;

    public MediaMessageViewHolder(View itemView, ChatMessageAdapter adapter, ChatMessageAdapter.MessageActionListener listener) {
        super(itemView, adapter, listener);

        // Taps on the bubble anchor report a contact click with BUBBLE_CLICK_EVENT, and are
        // skipped once the row has no adapter position.
        anchorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MediaMessageViewHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    MediaMessageViewHolder.this.listener.onContactClick(view, getAdapterPosition(), BUBBLE_CLICK_EVENT, null);
                }
            }
        });

        // Current bubble max width
        maxWidth = (int)ViewUtils.dpToPx(context, context.getResources().getConfiguration().screenWidthDp) * 2/3;

        mediaWidth = maxWidth - (int)ViewUtils.dpToPx(context, 20);
        mediaHeight = mediaWidth / 2;

        bubbleLayout = itemView.findViewById(R.id.bubble_layout);
        mediaView = (TopCropImageView)itemView.findViewById(R.id.media_image_view);
        downloadIcon = (ImageView)itemView.findViewById(R.id.attachment_download_icon);
        progressButton = (ProgressButton)itemView.findViewById(R.id.file_progress);
        fileIcon = (ImageView)itemView.findViewById(R.id.file_icon);
        titleView = (TextView)itemView.findViewById(R.id.file_title);
        detailView = (TextView)itemView.findViewById(R.id.file_detail);

        // Force change background of download icon
        ViewUtils.setBackgroundCompat(downloadIcon, ViewUtils.getTintedDrawable(context, R.drawable.ic_grey_circle_darkgrey_ring, R.color.dark_app_bg));
        // 6dp padding insets the arrow inside the tinted ring background set just above.
        int padding = (int)ViewUtils.dpToPx(context, 6);
        downloadIcon.setPadding(padding, padding, padding, padding);
        downloadIcon.setImageResource(R.drawable.ic_arrow_down_simple);

        // Initial size of the preview view; later binds change only the loader's resize target,
        // not these layout params.
        mediaView.getLayoutParams().width = mediaWidth;
        mediaView.getLayoutParams().height = mediaHeight;
    }

    @Override
    public void bind(MessageItem messageItem, ChatMessageAdapter adapter) {
        super.bind(messageItem, adapter);

        Message message = messageItem.getMessage();
        AlbumMeta albumMeta = (AlbumMeta)message.getMeta();
        // The item's state must be a TransferState here; it selects the indicator in the switch
        // below.
        TransferState transferState = (TransferState)messageItem.getState();
        // Only the first attachment is shown, so the album must hold at least one item.
        AlbumMeta.AttachmentItem attachmentItem = (AlbumMeta.AttachmentItem)albumMeta.getItems().get(0);

        // Starred messages use the darker bubble tint and starred text styles; the padding set
        // below is 8dp, top and bottom only.
        Drawable drawable;
        if (message instanceof StarredMessage) {
            drawable = ViewUtils.getTintedDrawable(context, R.drawable.ic_test_bubble, R.color.dark_sent_message);

            TextViewCompat.setTextAppearance(titleView, R.style.SentStarredMessageText);
            TextViewCompat.setTextAppearance(detailView, R.style.SentStarredMessageStatusText);
        } else {
            drawable = ViewUtils.getTintedDrawable(context, R.drawable.ic_test_bubble, R.color.sent_message);

            TextViewCompat.setTextAppearance(titleView, R.style.SentMessageText);
            TextViewCompat.setTextAppearance(detailView, R.style.SentMessageStatusText);
        }
        ViewUtils.setBackgroundCompat(anchorView, drawable);

        int paddingV = (int) ViewUtils.dpToPx(context, 8);
        anchorView.setPadding(0, paddingV, 0, paddingV);

        // Bound the max width of LL
        ((BoundedLinearLayout) anchorView).setBound(maxWidth, 0);

        titleView.setText(attachmentItem.getFileName());

        // The detail line joins the name without its extension and the upper-cased resolved
        // extension with a bullet. For report.pdf resolving to pdf, that gives report • PDF. The
        // pages plural is appended only when the page info parses to a count above zero.
        String detailText = FileUtils.stripExtension(attachmentItem.getFileName())
                .concat(" \u2022 " + FileHelper.resolveExtension(attachmentItem.getMimeType(), attachmentItem.getExtension()).toUpperCase());
        if (!TextUtils.isEmpty(attachmentItem.getPageInfo())) {
            int numPages = FileHelper.parsePageCount(attachmentItem.getPageInfo());
            if (numPages > 0) {
                detailText = detailText.concat(" \u2022 " + context.getResources().getQuantityString(R.plurals.plural_pages, numPages, numPages));
            }
        }
        detailView.setText(detailText);

        // Update and bound width and height
        if (attachmentItem.getDimensions() != null) {
            // Scaling by mediaWidth / originalWidth keeps the width at mediaWidth, up to rounding,
            // while the height follows the aspect ratio: 660 over 1320×990 gives ratio 0.5 and
            // 660×495. The fields keep these values, so the next bind scales from them.
            int originalWidth = attachmentItem.getDimensions().width;
            int originalHeight = attachmentItem.getDimensions().height;
            float compressRatio = (float)mediaWidth / (float)originalWidth;
            mediaWidth = (int)((originalWidth) * compressRatio);
            mediaHeight = (int)((originalHeight) * compressRatio);
        }

        // Reset on every bind so that a remote result is cached only if this bind asked for it; a
        // bind that finds the file on disk or has no URL leaves it null.
        pendingPreviewPath = null;
        if (!TextUtils.isEmpty(attachmentItem.getUrl())) {
            String photoLocalUri = FilePaths.getFilePreviewPath(context, adapter.getChatSession().getTbId(), message, 0);
            // A cached preview is center-cropped to the current media size. A missing file records
            // the awaited path and fetches the remote image, scaled down to at most 1600 pixels
            // per side.
            if ((new File(photoLocalUri)).exists()) {
                Uri uri = UriUtils.fromPath(photoLocalUri);
                ServiceLocator.getImageLoader(context).load(uri).resize(mediaWidth, mediaHeight).centerCrop().into(mediaView);
            } else {
                pendingPreviewPath = photoLocalUri;
                ServiceLocator.getImageLoader(context).load(attachmentItem.getUrl()).resize(1600, 1600).onlyScaleDown().into(imageLoadCallback);
            }
            mediaView.setVisibility(View.VISIBLE);
        } else {
            // With no URL the image is cleared and the view leaves the layout, so a recycled row
            // shows no stale preview.
            mediaView.setImageDrawable(null);
            mediaView.setVisibility(View.GONE);
        }

        // Each listed state sets every indicator's visibility; any other state leaves them as the
        // previous bind left them.
        switch (transferState.getTransferState()) {
            case Normal:
                downloadIcon.setVisibility(View.VISIBLE);
                progressButton.setProgress(0);
                progressButton.setVisibility(View.GONE);

                fileIcon.setVisibility(View.GONE);
                break;
            case Downloading:
                downloadIcon.setVisibility(View.GONE);
                // Percent from the byte counts in float, e.g. 256 of 1024 gives 25.
                int progress = (int) ((float) transferState.getTransferredBytes() / (float) transferState.getTotalBytes() * 100f);
                progressButton.setProgress(progress);
                // Spinning is started only when it is not already running, so repeated progress
                // binds do not restart it.
                if (!progressButton.isSpinning()) {
                    progressButton.startSpinning();
                }
                progressButton.setVisibility(View.VISIBLE);

                fileIcon.setVisibility(View.GONE);
                break;
            case Completed:
                downloadIcon.setVisibility(View.GONE);
                progressButton.setProgress(0);
                progressButton.setVisibility(View.GONE);

                // Completed transfers show an icon picked from the MIME type in place of the
                // download arrow.
                int resId = FileIconMap.getIconForMimeType(attachmentItem.getMimeType());
                fileIcon.setImageResource(resId);
                fileIcon.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        // If reply present and the bubble is wider than the reply preview, stretch the preview to match parent.
        if (replyPreview != null && albumMeta.getReply() != null) {
            // Both views are measured with maxWidth as an unbounded hint and their widths
            // compared: a wider bubble makes the preview MATCH_PARENT; otherwise it wraps its
            // content.
            bubbleLayout.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(bubbleLayout.getMeasuredWidth(), View.MeasureSpec.EXACTLY));
            replyPreview.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(replyPreview.getMeasuredWidth(), View.MeasureSpec.EXACTLY));
            int bubbleWidth = bubbleLayout.getMeasuredWidth();
            int textWidth = replyPreview.getMeasuredWidth();
            LinearLayout.LayoutParams previewLayoutParams = (LinearLayout.LayoutParams) replyPreview.getLayoutParams();
            if (bubbleWidth > textWidth) {
                previewLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                previewLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            } else {
                previewLayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                previewLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            }
        }
    }

    /**
     * This callback is not cancelled on rebind. Instead, a result is saved only when the preview
     * path of the message now tagged on itemView equals pendingPreviewPath; a null pending path
     * makes equals false and the bitmap is dropped. After a successful save, the file is
     * center-cropped into mediaView at the current media size.
     */
    private ImageLoadCallback imageLoadCallback = new ImageLoadCallback() {
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, ImageLoader2.Source imageType) {
            // Save photo
            if (itemView.getTag() != null && itemView.getTag() instanceof Message) {
                Message message = (Message)itemView.getTag();

                String photoLocalUri = FilePaths.getFilePreviewPath(context, adapter.getChatSession().getTbId(), message, 0);
                if (photoLocalUri.equals(pendingPreviewPath)
                        && SecureFileCrypto.saveBitmap(bitmap, photoLocalUri, ImageConstants.IMAGE_COMPRESS_FORMAT, 100, true)) {

                    // Reapply
                    Uri uri = UriUtils.fromPath(photoLocalUri);
                    ServiceLocator.getImageLoader(context).load(uri).resize(mediaWidth, mediaHeight).centerCrop().into(mediaView);
                }
            }
        }

        // Failure and start events leave the view as bind set it.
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
