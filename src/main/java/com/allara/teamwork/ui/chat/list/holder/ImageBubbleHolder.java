/*
 * Renders a chat message whose metadata is an album as a photo bubble: it shows the first
 * attachment's image plus labels for the total byte size and the number of items. The holder
 * reuses a local file when one exists at the path FilePaths builds. Otherwise it downloads the
 * image into bitmapTarget, which writes it to that path and reloads it from disk. The message
 * status picks which labels show placeholders and whether the photo is desaturated and faded.
 * Sizes chosen in bind travel to the download callback through an ImageSize object kept as the
 * photo view's tag.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.allara.teamwork.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.AlbumMeta;
import unnamed.ChatMessageAdapter;
import unnamed.FilePaths;
import unnamed.FileUtils;
import unnamed.ImageConstants;
import unnamed.ImageLoadCallback;
import unnamed.ImageLoader;
import unnamed.Message;
import unnamed.MessageItem;
import unnamed.PreviewCallback;
import unnamed.SecureFileCrypto;
import unnamed.ServiceLocator;
import unnamed.StarredMessage;
import unnamed.UriUtils;
import unnamed.ViewUtils;

public class ImageBubbleHolder extends MessageViewHolder {

    /**
     * Event string passed to onImageClick when the photo is tapped.
     */
    public static final String BUBBLE_CLICK_EVENT = "EVENT_BUBBLE_CLICK";

    private View bubble;
    private RoundedImageView photoView;
    private TextView sizeLabel;
    private TextView countLabel;
    private ProgressBar progressBar;

    private int cornerRadius;
    private int maxWidth;
    private int smallWidth;

    /**
     * Holds the display size chosen during bind. It is kept as photoView's tag so bitmapTarget can
     * reuse it once the download ends. A zero in either field means no size was known at bind
     * time.
     */
    private class ImageSize {
        int width, height;

        ImageSize(int w, int h) {
            width = w;
            height = h;
        }
    }

    public ImageBubbleHolder(View itemView, ChatMessageAdapter adapter, ChatMessageAdapter.MessageActionListener listener) {
        super(itemView, adapter, listener);
        cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.image_message_corner_r);
        // The two widths are fractions of the screen width in pixels. For example, a 360dp screen
        // at density 3 is 1080px, which gives maxWidth 1080*2/3 = 720 and smallWidth 1080*1.3/3 =
        // 468.
        maxWidth = (int) (ViewUtils.dpToPx(context, (float) context.getResources().getConfiguration().screenWidthDp) * 2 / 3);
        smallWidth = (int) (ViewUtils.dpToPx(context, (float) context.getResources().getConfiguration().screenWidthDp) * 1.3 / 3);

        bubble = itemView.findViewById(R.id.bubble_layout);
        photoView = (RoundedImageView) itemView.findViewById(R.id.photo);
        sizeLabel = (TextView) itemView.findViewById(R.id.size_text);
        countLabel = (TextView) itemView.findViewById(R.id.count_text);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);

        // Set up the photo view
        photoView.setCornerRadius(cornerRadius);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A holder that is being removed or re-laid out reports NO_POSITION, so the click
                // is dropped rather than forwarded with an invalid index.
                if (ImageBubbleHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    ImageBubbleHolder.this.listener.onImageClick(v, getAdapterPosition(), BUBBLE_CLICK_EVENT, null);
                }
            }
        });
    }

    @Override
    public void bind(MessageItem messageItem, ChatMessageAdapter adapter) {
        super.bind(messageItem, adapter);

        final Message message = messageItem.getMessage();
        // The meta is cast to AlbumMeta and item 0 is read without a check, so bind needs an album
        // with at least one item. Only the first image is drawn, while the labels cover every
        // item.
        ArrayList<AlbumMeta.AttachmentItem> items = ((AlbumMeta) message.getMeta()).getItems();
        AlbumMeta.AttachmentItem firstImage = items.get(0);

        // Set bubble color
        Drawable bubbleDrawable;
        // Starred messages get the dishonored bubble tint and all others get the honored tint.
        if (message instanceof StarredMessage)
            bubbleDrawable = ViewUtils.getTintedDrawable(context, R.drawable.chat_bubble, R.color.chat_bubble_dishonored);
        else
            bubbleDrawable = ViewUtils.getTintedDrawable(context, R.drawable.chat_bubble, R.color.chat_bubble_honored);
        ViewUtils.setBackgroundCompat(contentLayout, bubbleDrawable);

        // Set bubble padding
        int padding = (int) ViewUtils.dpToPx(context, 4);
        contentLayout.setPadding(padding, padding, padding, padding);

        // Cancel any pending load for this holder
        ServiceLocator.getImageLoader(context.getApplicationContext()).cancelRequest(bitmapTarget);

        // Determine image size
        String localPathLegacy = FilePaths.buildPath(context, adapter.getChatSession().getTbId(), message, 0);
        // The returned pair may hold zeros. Zeros are replaced below for the view size, and
        // bitmapTarget replaces them from the downloaded bitmap.
        Pair<Integer, Integer> imageSizePair = computeSize(firstImage, maxWidth, smallWidth, localPathLegacy);
        int imageWidth = imageSizePair.first;
        int imageHeight = imageSizePair.second;

        // Set bubble image size
        LinearLayout.LayoutParams bubbleParams = (LinearLayout.LayoutParams) bubble.getLayoutParams();
        bubbleParams.width = imageWidth;
        bubbleParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        // Set inner view size
        FrameLayout.LayoutParams photoParams = (FrameLayout.LayoutParams) photoView.getLayoutParams();
        // With no known size, the photo falls back to a portrait box. With smallWidth 468 that is
        // 468 wide and 702 tall.
        photoParams.width = imageWidth != 0 ? imageWidth : smallWidth;
        photoParams.height = imageHeight != 0 ? imageHeight : (int) (smallWidth * 1.5);

        // The tag is overwritten on every bind, so a download that finishes later reads the size
        // from the current bind.
        photoView.setTag(new ImageSize(imageWidth, imageHeight));

        // Load image
        photoView.setImageDrawable(null);
        // An empty URL leaves the photo blank. If a file already exists at the local path, it is
        // loaded and center-cropped to the chosen size.
        if (!TextUtils.isEmpty(firstImage.getUrl())) {
            String localPath = FilePaths.buildPath(context, adapter.getChatSession().getTbId(), message, 0);
            if (new File(localPath).exists()) {
                Uri imageUri = UriUtils.fromPath(localPath);
                ServiceLocator.getImageLoader(context).load(imageUri)
                        .resize(imageWidth, imageHeight)
                        .centerCrop()
                        .into(photoView, loadCallback);
            } else {
                // The downloaded bitmap is capped at 1600px on its longer side without upscaling.
                // It goes to bitmapTarget, which caches it to disk rather than showing it
                // directly.
                ServiceLocator.getImageLoader(context).load(firstImage.getUrl())
                        .resize(1600, 1600)
                        .centerInside().onlyScaleDown()
                        .into(bitmapTarget);
            }

        }

        // Update status
        switch (message.getStatus()) {
            // For statuses 2 and 8, both labels show placeholders. The photo is dimmed and the
            // progress bar is visible.
            case 2:
            case 8:
                sizeLabel.setText("- kB");
                countLabel.setText("-");
                setDimmed(0.2f, 0.2f);
                progressBar.setVisibility(View.VISIBLE);
                break;
            // Status 3 is still dimmed with a progress bar, but the item count is already shown.
            case 3:
                sizeLabel.setText("- kB");
                countLabel.setText(String.format(Locale.ENGLISH, "%d", items.size()));
                setDimmed(0.2f, 0.2f);
                progressBar.setVisibility(View.VISIBLE);
                break;
            // Any other status shows the real total size and count, a full-color image and no
            // progress bar.
            default:
                sizeLabel.setText(FileUtils.formatByteSize(sumCounts(items)));
                countLabel.setText(String.format(Locale.ENGLISH, "%d", items.size()));
                setDimmed(1.0f, 1.0f);
                progressBar.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Adds up getFileSize over every attachment. An empty list gives 0.
     */
    private int sumCounts(ArrayList<AlbumMeta.AttachmentItem> items) {
        int count = 0;
        for (AlbumMeta.AttachmentItem item : items) {
            count += item.getFileSize();
        }
        return count;
    }

    /**
     * Sets the saturation (0 is grey, 1 is original) and the view alpha. It does nothing while the
     * photo has no drawable, which is the case right after bind clears it. For that reason
     * loadCallback applies it again once the image arrives.
     */
    private void setDimmed(float colorScale, float alphaScale) {
        Drawable drawable = photoView.getDrawable();
        if (drawable != null) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(colorScale);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            drawable.setColorFilter(filter);
            photoView.setImageDrawable(drawable);
            photoView.setAlpha(alphaScale);
        }
    }

    /**
     * Runs after a local file is shown and reapplies the dimming that matches the status of the
     * Message held in itemView's tag.
     */
    private PreviewCallback loadCallback = new PreviewCallback() {
        @Override
        public void onPreviewReady() {
            if (itemView.getTag() != null && itemView.getTag() instanceof Message) {
                Message message = (Message) itemView.getTag();
                // Statuses 2, 8 and 3 keep the image dimmed
                if (message.getStatus() == 2 ||
                        message.getStatus() == 8 ||
                        message.getStatus() == 3)
                    setDimmed(0.2f, 0.2f);
                else
                    setDimmed(1.0f, 1.0f);
            }
        }

        @Override
        public void onPreviewFailed() {

        }
    };

    /**
     * Receives the downloaded bitmap and saves it to the legacy local path. It then resizes the
     * bubble and reloads the image from that file, so later binds take the local-file branch.
     */
    private ImageLoadCallback bitmapTarget = new ImageLoadCallback() {
        @Override
        public void onResourceReady(Bitmap resource, ImageLoader.LoadSource transition) {
            if (itemView.getTag() != null && itemView.getTag() instanceof Message &&
                    photoView.getTag() != null && photoView.getTag() instanceof ImageSize) {
                Message message = (Message) itemView.getTag();
                ImageSize size = (ImageSize) photoView.getTag();

                String localPathLegacy = FilePaths.buildPath(context, adapter.getChatSession().getTbId(), message, 0);
                boolean saved = SecureFileCrypto.saveBitmap(resource, localPathLegacy, ImageConstants.IMAGE_COMPRESS_FORMAT, 100, true);

                int imageWidth;
                int imageHeight;
                // When bind knew no size, a landscape or square bitmap gets maxWidth and a
                // portrait one gets smallWidth, and the height keeps the aspect ratio. For a
                // 1600x1200 bitmap and maxWidth 720, that gives 720/1600*1200 = 540.
                if (size.width != 0 && size.height != 0) {
                    imageWidth = size.width;
                    imageHeight = size.height;
                } else {
                    imageWidth = resource.getWidth() >= resource.getHeight() ? maxWidth : smallWidth;
                    imageHeight = (int) ((float) imageWidth / resource.getWidth() * resource.getHeight());
                }

                // Set bubble image size
                LinearLayout.LayoutParams bubbleParams = (LinearLayout.LayoutParams) bubble.getLayoutParams();
                bubbleParams.width = imageWidth;
                bubbleParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;

                // Set inner view size
                FrameLayout.LayoutParams photoParams = (FrameLayout.LayoutParams) photoView.getLayoutParams();
                photoParams.width = imageWidth;
                photoParams.height = imageHeight;

                // If saving fails, the bubble keeps its new size but no image is loaded.
                if (saved) {
                    Uri imageUri = UriUtils.fromPath(localPathLegacy);
                    ServiceLocator.getImageLoader(context).load(imageUri)
                            .resize(imageWidth, imageHeight)
                            .centerCrop()
                            .into(photoView, loadCallback);

                }
            }
        }

        @Override
        public void onLoadStarted(Drawable placeholder) {

        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {

        }
    };
}
