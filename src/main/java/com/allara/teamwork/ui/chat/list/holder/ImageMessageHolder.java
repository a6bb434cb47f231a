/*
 * Shows one image chat message in a recycled list row, with a rounded thumbnail, download and
 * cloud progress buttons, a completed icon, a more button and a size label. bind sizes the bubble,
 * then loads the preview from a local file if it exists or from the attachment URL. A network load
 * ends in bitmapTarget, which saves the bitmap to that preview path and loads it again from disk.
 * imageCallback then greys the image by message status. The view tags carry the bound message and
 * its planned size to these callbacks, and the downloading field tracks the download button's
 * progress state.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.allara.teamwork.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import mbanje.kurt.fabbutton.FabButton;

import unnamed.AlbumMeta;
import unnamed.AudioMeta;
import unnamed.ChatMessageAdapter;
import unnamed.FilePaths;
import unnamed.FileUtils;
import unnamed.ImageConstants;
import unnamed.ImageLoadCallback;
import unnamed.ImageLoader2;
import unnamed.Message;
import unnamed.MessageItem;
import unnamed.PreviewCallback;
import unnamed.SecureFileCrypto;
import unnamed.ServiceLocator;
import unnamed.StarredMessage;
import unnamed.TransferState;
import unnamed.UriUtils;
import unnamed.ViewUtils;

public class ImageMessageHolder extends MessageViewHolder {
    /**
     * Sent through listener.onVideoClick as the third argument so the receiver can tell which
     * control fired.
     */
    public static final String BUBBLE_CLICK_EVENT = "EVENT_BUBBLE_CLICK";
    public static final String DOWNLOAD_BUTTON_CLICK_EVENT = "EVENT_DOWNLOAD_BUTTON_CLICK";
    public static final String MORE_BUTTON_CLICK_EVENT = "EVENT_MORE_BUTTON_CLICK";

    private View bubbleView;
    private RoundedImageView imageView;
    private FabButton downloadButton;
    private FabButton cloudButton;
    private ImageView completedIcon;
    private ImageView moreButton;

    private TextView durationText;
    private TextView sizeText;

    /**
     * Both widths come from the screen width in the constructor; maxWidth is used for landscape
     * and square images, minWidth for portrait ones and as a fallback.
     */
    private int minWidth = 0;
    private int maxWidth = 0;

    /**
     * Runs when a load into imageView finishes; the image is dimmed here because applyDimFilter in
     * bind does nothing while the view has no drawable yet.
     */
    private PreviewCallback imageCallback = new PreviewCallback() {
        @Override
        public void onPreviewFailed() {
            /* no op */
        }

        @Override
        public void onPreviewReady() {
            // The message is read from the itemView tag rather than captured, so a recycled row
            // uses whatever message it shows now.
            if (itemView.getTag() != null && itemView.getTag() instanceof Message) {
                Message msg = (Message) itemView.getTag();
                // Statuses 2, 8 and 3 get saturation and alpha 0.2, matching the dimming that bind
                // applies for those statuses.
                if (msg.getStatus() != 2 && msg.getStatus() != 8 && msg.getStatus() != 3) {
                    applyDimFilter(1f, 1f);
                } else {
                    applyDimFilter(0.2f, 0.2f);
                }
            }
        }
    };

    private int cornerRadius;

    /**
     * Receives a bitmap fetched from the attachment URL; it saves it as the local preview so later
     * binds load from disk instead of the network.
     */
    private ImageLoadCallback bitmapTarget = new ImageLoadCallback() {
        @Override
        public void onLoadStarted(Drawable drawable) {

        }

        @Override
        public void onLoadFailed(Drawable drawable) {

        }

        @Override
        public void onResourceReady(Bitmap b, ImageLoader2.Info info) {
            // Both tags must hold the expected types, or the bitmap is dropped without being saved
            // or shown.
            if (itemView.getTag() == null || !(itemView.getTag() instanceof Message) ||
                    imageView.getTag() == null || !(imageView.getTag() instanceof ImageSize)) {
                return;
            }

            Message msg = (Message) itemView.getTag();
            ImageSize is = (ImageSize) imageView.getTag();

            String path = FilePaths.getVideoPreviewPath(context, adapter.getChatSession().getTbId(), msg, 0);

            // Sizing and layout still happen if saving fails, but the image is shown only when
            // saving succeeds, because it is reloaded from the saved file.
            boolean saved = SecureFileCrypto.saveBitmap(b, path,
                    ImageConstants.IMAGE_COMPRESS_FORMAT, 100, true);

            int width;
            int height;

            // Zero means bind had no size for this image; landscape and square bitmaps get
            // maxWidth, portrait ones minWidth. For example, a 1200×800 bitmap with width 720
            // gives height (720 / 1200) × 800 = 480.
            if (is.width == 0 || is.height == 0) {
                if (b.getWidth() >= b.getHeight()) {
                    width = maxWidth;
                } else {
                    width = minWidth;
                }
                height = (int) (((float) width / ((float) b.getWidth())) * b.getHeight());
            } else {
                width = is.width;
                height = is.height;
            }

            // These are the same width and height rules bind uses, so a late bitmap resizes the
            // row to its real aspect ratio.
            LinearLayout.LayoutParams lp0 = (LinearLayout.LayoutParams) bubbleView.getLayoutParams();
            lp0.width = width;
            lp0.height = LinearLayout.LayoutParams.WRAP_CONTENT;

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            lp.width = width;
            lp.height = height;

            if (saved) {
                Uri u = UriUtils.toUri(path);

                ServiceLocator.getImageLoader(context)
                        .load(u)
                        .resize(width, height)
                        .centerCrop()
                        .into(imageView, imageCallback);
            }
        }
    };

    public ImageMessageHolder(View itemView, ChatMessageAdapter adapter, ChatMessageAdapter.MessageActionListener actionListener) {
        super(itemView, adapter, actionListener);

        // The corner radius is read once and set on the RoundedImageView below, so every thumbnail
        // gets the same rounding.
        cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_corner_radius);
        // If the screen width in pixels is 720, maxWidth is 480 and minWidth is 312.
        maxWidth = (int) (ViewUtils.dpToPx(context, context.getResources().getConfiguration().screenWidthDp) * 2.0F / 3.0F);
        minWidth = (int) (ViewUtils.dpToPx(context, context.getResources().getConfiguration().screenWidthDp) * 1.3 / 3.0);

        bubbleView = itemView.findViewById(R.id.bubble_container);
        imageView = (RoundedImageView) itemView.findViewById(R.id.image_view);
        moreButton = (ImageView) itemView.findViewById(R.id.btn_more);
        cloudButton = (FabButton) itemView.findViewById(R.id.btn_cloud_progress);
        downloadButton = (FabButton) itemView.findViewById(R.id.btn_download);
        completedIcon = (ImageView) itemView.findViewById(R.id.btn_play);
        durationText = (TextView) itemView.findViewById(R.id.text_duration);
        sizeText = (TextView) itemView.findViewById(R.id.text_size);

        // Set corner radius
        imageView.setCornerRadius(cornerRadius);

        // The null second icon is passed to FabButton.setIcon for both buttons.
        cloudButton.setIcon(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_cloud_download, null), null);
        downloadButton.setIcon(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_download, null), null);

        bubbleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION means the row is being removed or not yet laid out, so no event is
                // sent.
                if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onVideoClick(v, getAdapterPosition(), BUBBLE_CLICK_EVENT, null);
                }
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onVideoClick(v, getAdapterPosition(), DOWNLOAD_BUTTON_CLICK_EVENT, null);
                }
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onVideoClick(v, getAdapterPosition(), MORE_BUTTON_CLICK_EVENT, null);
                }
            }
        });
    }

    @Override
    public void bind(MessageItem item, ChatMessageAdapter adapter) {
        super.bind(item, adapter);

        final Message message = item.getMessage();
        final AlbumMeta metadata = (AlbumMeta) message.getMeta();
        final TransferState state = (TransferState) item.getState();
        AlbumMeta.AttachmentItem attachment = metadata.getItems().get(0);
        Drawable bubble;

        if (message instanceof StarredMessage) {
            bubble = ViewUtils.getTintedDrawable(context,
                    R.drawable.msg_rounded_corner, R.color.chat_self_starred_bubble);

        } else {
            bubble = ViewUtils.getTintedDrawable(context,
                    R.drawable.msg_rounded_corner, R.color.chat_agent_bubble);
        }

        ViewUtils.setBackgroundCompat(contentLayout, bubble);

        int p = (int) ViewUtils.dpToPx(context, 4);
        contentLayout.setPadding(p, p, p, p);

        // bitmapTarget is set on the loader for the application context, while the loads below ask
        // for the loader by the holder's own context.
        ServiceLocator.getImageLoader(context.getApplicationContext()).setCallback(bitmapTarget);

        // calculate dimension
        int specWidth = 0;
        int specHeight = 0;
        String path = FilePaths.getVideoPreviewPath(context, adapter.getChatSession().getTbId(), message, 0);

        // computeSize supplies the spec width and height; either can be 0, which the layout below
        // and bitmapTarget both handle.
        Pair<Integer, Integer> size = computeSize(attachment, maxWidth, minWidth, path);
        specWidth = size.first;
        specHeight = size.second;

        LinearLayout.LayoutParams lp0 = (LinearLayout.LayoutParams) bubbleView.getLayoutParams();
        lp0.width = specWidth;
        lp0.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        // When a spec value is 0 the image gets a minWidth-wide slot with 1.5 × minWidth height,
        // so the row keeps space while the bitmap loads.
        lp.width = specWidth != 0 ? specWidth : minWidth;
        lp.height = specHeight != 0 ? specHeight : (int) (minWidth * 1.5);

        // The tag keeps the raw spec values, zeros included, so bitmapTarget can tell that the
        // real size must come from the bitmap.
        imageView.setTag(new ImageSize(specWidth, specHeight));
        // Clearing the drawable stops a recycled row from showing the previous message's picture
        // while the new one loads.
        imageView.setImageDrawable(null);

        // Request image
        if (!TextUtils.isEmpty(attachment.getUrl())) {
            String localUrl = FilePaths.getVideoPreviewPath(context, adapter.getChatSession().getTbId(), message, 0);

            // A preview already saved on disk is loaded at the spec size; otherwise the URL is
            // fetched with caching skipped and scaled to fit inside 1600 × 1600, and the bitmap
            // goes to bitmapTarget.
            if (new File(localUrl).exists()) {
                Uri u = UriUtils.toUri(localUrl);
                ServiceLocator.getImageLoader(context)
                        .load(u)
                        .resize(specWidth, specHeight)
                        .centerCrop()
                        .into(imageView, imageCallback);

            } else {
                ServiceLocator.getImageLoader(context)
                        .load(attachment.getUrl())
                        .resize(1600, 1600)
                        .centerInside()
                        .skipCache()
                        .setCallback(bitmapTarget);
            }
        }

        // Set status icon
        int status = message.getStatus();

        // Statuses 2 and 8 show a placeholder size, 3 shows the real size; all three dim the image
        // and show cloud progress. Other statuses use the transfer state.
        switch (status) {
            case 2:
            case 8:
                sizeText.setText("- kB");
                applyDimFilter(0.2f, 0.2f);
                downloadButton.setVisibility(View.GONE);
                setDownloading(false);
                cloudButton.setVisibility(View.VISIBLE);
                cloudButton.showProgress(true);
                completedIcon.setVisibility(View.GONE);
                moreButton.setVisibility(View.GONE);
                break;

            case 3:
                setSizeText(metadata.getItems());
                applyDimFilter(0.2f, 0.2f);
                downloadButton.setVisibility(View.GONE);
                setDownloading(false);
                cloudButton.setVisibility(View.VISIBLE);
                cloudButton.showProgress(true);
                completedIcon.setVisibility(View.GONE);
                moreButton.setVisibility(View.GONE);
                break;

            default:
                setSizeText(metadata.getItems());
                applyDimFilter(1f, 1f);
                cloudButton.setVisibility(View.GONE);
                cloudButton.showProgress(false);

                // Normal shows the idle download button, Downloading shows its progress, and
                // Completed swaps it for the completed icon and the more button.
                switch (state.getTransferState()) {
                    case Normal:
                        downloadButton.setVisibility(View.VISIBLE);
                        setDownloading(false);
                        completedIcon.setVisibility(View.GONE);
                        moreButton.setVisibility(View.GONE);
                        break;

                    case Downloading:
                        downloadButton.setVisibility(View.VISIBLE);
                        setDownloading(true);
                        completedIcon.setVisibility(View.GONE);
                        moreButton.setVisibility(View.GONE);
                        break;

                    case Completed:
                        downloadButton.setVisibility(View.GONE);
                        setDownloading(false);
                        completedIcon.setVisibility(View.VISIBLE);
                        moreButton.setVisibility(View.VISIBLE);
                        break;
                }
                break;
        }
    }

    /**
     * Carries the size planned by bind to bitmapTarget through imageView's tag; 0 in either field
     * means the size is unknown.
     */
    private class ImageSize {
        int width;
        int height;

        ImageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Worked example: 75000 ms gives 1 minute and 75 − 60 = 15 seconds, shown as "1:15". Missing
     * meta or a non-positive duration shows "-:-". Locale.ENGLISH keeps ASCII digits.
     */
    private void setDurationText(AlbumMeta.AttachmentItem attachment) {
        if (attachment.getMeta() != null) {
            long millis = ((AudioMeta) attachment.getMeta()).getDuration();
            if (millis > 0) {
                String duration = String.format(Locale.ENGLISH, "%01d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millis),
                        TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
                );
                durationText.setText(duration);
            } else {
                durationText.setText("-:-");
            }
        } else {
            durationText.setText("-:-");
        }
    }

    /**
     * A total of 0, including an empty list, shows "- kB" instead of a formatted size.
     */
    private void setSizeText(ArrayList<AlbumMeta.AttachmentItem> items) {
        int totalSize = totalSize(items);
        if (totalSize > 0) {
            sizeText.setText(FileUtils.formatByteSize(totalSize));
        } else {
            sizeText.setText("- kB");
        }
    }

    /**
     * Adds each attachment's file size into an int running total that starts at 0.
     */
    private int totalSize(ArrayList<AlbumMeta.AttachmentItem> items) {
        int totalSize = 0;
        for (AlbumMeta.AttachmentItem i : items) {
            totalSize += i.getFileSize();
        }
        return totalSize;
    }

    /**
     * Saturation 1 leaves colours unchanged and 0.2 is close to grey; alpha fades the whole view.
     * Nothing happens when there is no drawable yet, which is why imageCallback applies it again
     * after a load.
     */
    private void applyDimFilter(float saturation, float alpha) {
        Drawable d = imageView.getDrawable();
        if (d != null) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(saturation);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            d.setColorFilter(filter);
            imageView.setImageDrawable(d);
            imageView.setAlpha(alpha);
        }
    }

    /**
     * Tracks the progress state last given to downloadButton; it stays with the holder across
     * binds, starting false.
     */
    private boolean downloading;

    /**
     * showProgress is called only when the value changes, so rebinding with the same state does
     * not restart the progress display.
     */
    private void setDownloading(boolean b) {
        if (downloading != b) {
            downloadButton.showProgress(b);
            downloading = b;
        }
    }
}
