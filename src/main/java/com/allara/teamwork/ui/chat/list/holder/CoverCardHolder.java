/*
 * Binds a chat message whose meta data is a BlastMetaData into a fixed-width card. The card has an
 * optional cover image on top, then a text block with a title, a body and a read-more label. The
 * constructor computes widths and corner radii once. It also wires clicks on the cover and on the
 * read-more label to the listener's onRetryClick, each with its own event string. bind sizes the
 * card, shows a placeholder and loads the cover from its saved file or from the URL. A downloaded
 * cover reaches coverListener, which writes it to the cover path and loads it back from that file,
 * so later binds find the file and skip the download.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allara.teamwork.R;

import java.io.File;

import unnamed.BlastMetaData;
import unnamed.ChatMessageAdapter;
import unnamed.ImageConstants;
import unnamed.ImageLoadCallback;
import unnamed.ImageLoader2;
import unnamed.Message;
import unnamed.MessageItem;
import unnamed.FilePaths;
import unnamed.RoundedBitmapTransformation;
import unnamed.SecureFileCrypto;
import unnamed.ServiceLocator;
import unnamed.UriUtils;
import unnamed.ViewUtils;

public class CoverCardHolder extends MessageViewHolder {
    /**
     * Upper bound on the card width in dp; the constructor converts it to pixels.
     */
    private static final int MAX_WIDTH_DP = 480;

    /**
     * Event strings passed as the third argument of onRetryClick so the listener can tell a cover
     * click from a read-more click.
     */
    public static final String COVER_CLICK_EVENT = "EVENT_COVER_CLICK";
    public static final String READMORE_CLICK_EVENT = "EVENT_READMORE_CLICK";

    /**
     * Card width in pixels: the smaller of two thirds of the screen width and MAX_WIDTH_DP.
     */
    private int maxCoverWidth;
    private int cornerRadius;
    /**
     * coverWidth is the pixel width covers are laid out and resized to. coverCornerRadius is the
     * message corner radius plus 5dp, used for the placeholder's top corners and the cover
     * transformation.
     */
    private int coverWidth, coverCornerRadius;

    private LinearLayout textContainer;
    private TextView titleView, descriptionView, readMoreButton;
    private ImageView coverImage;

    public CoverCardHolder(View itemView, ChatMessageAdapter adapter, ChatMessageAdapter.MessageActionListener listener) {
        super(itemView, adapter, listener);

        int width = (int) ViewUtils.dpToPx(context, context.getResources().getConfiguration().screenWidthDp);
        int w2 = 2 * width / 3;

        width = (int) ViewUtils.dpToPx(context, MAX_WIDTH_DP); // max. width: 480dp
        // Worked example: a 360dp screen at 2 pixels per dp gives 720px, and two thirds of that is
        // 480px. The cap of 480dp is 960px, so the card is 480px wide; the cap wins only on wide
        // screens.
        this.maxCoverWidth = w2 < width ? w2 : width;
        this.cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.message_corner_radius);
        this.coverWidth = maxCoverWidth;
        this.coverCornerRadius = (int) (context.getResources().getDimensionPixelSize(R.dimen.message_corner_radius) +
                ViewUtils.dpToPx(context, 5.0F));

        coverImage = (ImageView) itemView.findViewById(R.id.image_view);
        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition() returns NO_POSITION while the holder is not tied to an
                // adapter row, and the click is dropped then because there is no position to
                // report.
                if (CoverCardHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                    CoverCardHolder.this.listener.onRetryClick(view, getAdapterPosition(), COVER_CLICK_EVENT, null);
            }
        });

        textContainer = (LinearLayout) itemView.findViewById(R.id.text_container);
        titleView = (TextView) itemView.findViewById(R.id.text_title);
        descriptionView = (TextView) itemView.findViewById(R.id.text_description);
        readMoreButton = (TextView) itemView.findViewById(R.id.read_more_label);
        readMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CoverCardHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                    CoverCardHolder.this.listener.onRetryClick(view, getAdapterPosition(), READMORE_CLICK_EVENT, null);
            }
        });
    }

    /**
     * The cover, title, description and read-more views each get their visibility set in both
     * branches because the holder is recycled across messages, so a view shown for one message
     * would otherwise stay shown for the next.
     */
    @Override
    public void bind(MessageItem item, ChatMessageAdapter adapter) {
        super.bind(item, adapter);

        Message message = item.getMessage();
        // The cast assumes every message bound here carries BlastMetaData; any other meta type
        // throws ClassCastException.
        BlastMetaData blastData = (BlastMetaData) message.getMeta();
        Drawable background = ViewUtils.getTintedDrawable(context, R.drawable.drawable_chat_bg_card,
                R.color.themeColorPrimary);
        ViewUtils.setBackgroundCompat(contentLayout, background);

        // Fixes the card width at maxCoverWidth and lets its height wrap the content.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        params.width = maxCoverWidth;
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        ImageLoader2 imageLoader = ServiceLocator.getImageLoader(context.getApplicationContext());
        // Drops any download still pending for the message this recycled holder showed before, so
        // that bitmap is not delivered to coverListener.
        imageLoader.cancelRequest(coverListener);

        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor(ContextCompat.getColor(context, R.color.message_bg_others));
        if (!TextUtils.isEmpty(blastData.getCoverUrl())) {
            // Corner radii come in pairs for top-left, top-right, bottom-right and bottom-left, so
            // with a cover above, the text block rounds only its bottom corners.
            bg.setCornerRadii(new float[]{
                    0.0f, 0.0f,
                    0.0f, 0.0f,
                    cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius
            });

            ViewUtils.setBackgroundCompat(textContainer, bg);

            // start loading cover image
            int newWidth = coverWidth;
            // Keeps the cover's aspect ratio when its size is known, otherwise assumes 16:9.
            // Example with coverWidth 480: a 1200x800 cover gives 480/1200*800 = 320, and no size
            // gives 9*480/16 = 270.
            int newHeight = blastData.getCoverSize() != null ?
                    (int) (((float) coverWidth)/blastData.getCoverSize().width*blastData.getCoverSize().height) :
                    9*coverWidth/16;

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) coverImage.getLayoutParams();
            layoutParams.width = newWidth;
            layoutParams.height = newHeight;

            // The placeholder is sized to the computed box, so the row has its final height before
            // the image arrives.
            coverImage.setImageDrawable(createPlaceholder(coverWidth, newHeight));
            coverImage.setVisibility(View.VISIBLE);

            String coverImagePath = FilePaths.getCoverImagePath(context, adapter.getChatSession().getTbId(), message);
            // A file at the cover path means the cover was saved earlier, as coverListener does,
            // so it is loaded locally instead of downloaded.
            if (new File(coverImagePath).exists()) {
                Uri uri = UriUtils.fromFilePath(coverImagePath);
                ServiceLocator.getImageLoader(context).load(uri)
                        .transform(new RoundedBitmapTransformation(coverCornerRadius, coverCornerRadius, 0, 0))
                        .resize(coverWidth, 0)
                        .into(coverImage);
            } else {
                // The remote cover goes to coverListener rather than straight into the view,
                // bounded to 1600 by 1600, so it can be stored at the cover path first.
                ServiceLocator.getImageLoader(context).load(blastData.getCoverUrl())
                        .resize(1600, 1600)
                        .onlyScaleDown()
                        .into(coverListener);
            }

        } else {
            // Without a cover the text block is the whole card, so all four corners are rounded.
            bg.setCornerRadii(new float[]{
                    cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius
            });

            ViewUtils.setBackgroundCompat(textContainer, bg);
            coverImage.setVisibility(View.GONE);
        }

        boolean hasTitle = !TextUtils.isEmpty(blastData.getTitle());
        boolean hasDescription = !TextUtils.isEmpty(blastData.getBody());
        boolean hasReadMore = !TextUtils.isEmpty(blastData.getUrl());

        if (hasTitle) {
            titleView.setText(blastData.getTitle());
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (hasDescription) {
            descriptionView.setText(blastData.getBody());
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        if (hasReadMore) {
            readMoreButton.setVisibility(View.VISIBLE);
        } else {
            readMoreButton.setVisibility(View.GONE);
        }

        // Without a read-more label, the last visible text view gets a 10dp bottom margin: the
        // description when present, otherwise the title.
        if (!hasReadMore) {
            if (hasDescription) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) descriptionView.getLayoutParams();
                layoutParams.bottomMargin = (int) ViewUtils.dpToPx(context, 10);
            } else if (hasTitle) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
                layoutParams.bottomMargin = (int) ViewUtils.dpToPx(context, 10);
            }
        }
    }

    private GradientDrawable createPlaceholder(int width, int height) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor(Color.parseColor("#F5F5F5"));
        // Only the top two corners are rounded by coverCornerRadius, since the cover sits at the
        // top of the card.
        bg.setCornerRadii(new float[]{
                coverCornerRadius, coverCornerRadius,
                coverCornerRadius, coverCornerRadius,
                0, 0, 0, 0
        });
        // setSize gives the drawable an intrinsic size, which the ImageView uses to measure itself
        // while the placeholder is shown.
        bg.setSize(width, height);

        return bg;
    }

    /**
     * Kept as a field so bind can cancel it by identity. A failed load is ignored, which leaves
     * the placeholder in place.
     */
    private ImageLoadCallback coverListener = new ImageLoadCallback() {
        @Override
        public void onBitmapFailed(Drawable drawable) {
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, ImageLoader2.Options o) {
            // The message is read from the item view's tag when the bitmap arrives, so the file is
            // written for the message bound at that moment. A tag that is not a Message stops the
            // save.
            Object tag = itemView.getTag();
            if (tag != null && tag instanceof Message) {
                Message message = (Message) tag;

                int quality = 100;
                String bitmapPath = FilePaths.getCoverImagePath(context, adapter.getChatSession().getTbId(), message);
                // Written at quality 100. The cover is shown only if the save succeeds, because it
                // is loaded back from that file rather than from the received bitmap.
                boolean success = SecureFileCrypto.saveBitmap(bitmap, bitmapPath, ImageConstants.IMAGE_COMPRESS_FORMAT, quality, true);
                if (success) {
                    Uri uri = UriUtils.fromFilePath(bitmapPath);
                    ImageLoader2 imageLoader = ServiceLocator.getImageLoader(context);
                    imageLoader.load(uri)
                            .transform(new RoundedBitmapTransformation(coverCornerRadius, coverCornerRadius, 0, 0))
                            .resize(coverWidth, 0)
                            .into(coverImage);
                }
            }
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {
        }
    };
}
