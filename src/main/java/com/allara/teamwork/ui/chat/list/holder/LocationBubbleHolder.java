/*
 * Shows a shared location as a bubble with a static map image, an optional title and address, and
 * direction and map buttons. Each of these views reports clicks to onFormClick with its own event
 * string. The map is read from a local file when one exists. Otherwise it is fetched from a URL
 * built from the coordinates, then saved to that file by bitmapTarget and reloaded with rounded
 * corners. The image size is fixed once per holder in the constructor and used by both bind and
 * the callback.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allara.teamwork.R;

import java.io.File;

import unnamed.ChatMessageAdapter;
import unnamed.FilePaths;
import unnamed.ImageConstants;
import unnamed.ImageLoadCallback;
import unnamed.ImageLoader;
import unnamed.LocationMetaData;
import unnamed.MapUrlBuilder;
import unnamed.Message;
import unnamed.MessageItem;
import unnamed.RoundedBitmapTransformation;
import unnamed.SecureFileCrypto;
import unnamed.ServiceLocator;
import unnamed.StarredMessage;
import unnamed.UriUtils;
import unnamed.ViewUtils;

public class LocationBubbleHolder extends MessageViewHolder {

    public static final String BUBBLE_CLICK_EVENT = "EVENT_BUBBLE_CLICK";
    public static final String DIRECTION_CLICK_EVENT = "EVENT_DIRECTION_BUTTON_CLICK";
    public static final String MAP_CLICK_EVENT = "EVENT_MAP_BUTTON_CLICK";

    /**
     * Upper bound on the map width, in dp, converted to pixels in the constructor.
     */
    private static final int MAX_IMAGE_WIDTH = 480;

    private View bubble;
    private FrameLayout frame;
    private ImageView photoView;
    private ImageView directionButton;
    private ImageView mapButton;

    private TextView titleText;
    private TextView subtitleText;

    private int cornerRadius;

    private int imageWidth;
    private int imageHeight;

    public LocationBubbleHolder(View itemView, ChatMessageAdapter adapter, ChatMessageAdapter.MessageActionListener listener) {
        super(itemView, adapter, listener);
        cornerRadius = context.getResources().getDimensionPixelOffset(R.dimen.image_message_corner_r);
        int screenBasedWidth = (int) (ViewUtils.dpToPx(context, (float) context.getResources().getConfiguration().screenWidthDp) * 2 / 3);
        int maxImageWidth = (int) ViewUtils.dpToPx(context, MAX_IMAGE_WIDTH);

        // The width is the smaller of two thirds of the screen and the 480dp cap, and the height
        // is 16:9. On a 1080px screen at density 3, 720 beats 1440, so the map is 720 by 405.
        imageWidth = screenBasedWidth < maxImageWidth ? screenBasedWidth : maxImageWidth;
        imageHeight = imageWidth * 9 / 16;

        bubble = itemView.findViewById(R.id.bubble_layout);
        frame = (FrameLayout) itemView.findViewById(R.id.frame_layout);
        photoView = (ImageView) itemView.findViewById(R.id.map_image);
        directionButton = (ImageView) itemView.findViewById(R.id.direction_button);
        mapButton = (ImageView) itemView.findViewById(R.id.map_button);

        titleText = (TextView) itemView.findViewById(R.id.title_text);
        subtitleText = (TextView) itemView.findViewById(R.id.subtitle_text);

        // Setup click listeners
        bubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole bubble, the direction button and the map button all call onFormClick
                // and differ only in the event string. Each skips clicks made while the holder has
                // no adapter position.
                if (LocationBubbleHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    LocationBubbleHolder.this.listener.onFormClick(v, getAdapterPosition(), BUBBLE_CLICK_EVENT, null);
                }
            }
        });
        directionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LocationBubbleHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    LocationBubbleHolder.this.listener.onFormClick(v, getAdapterPosition(), DIRECTION_CLICK_EVENT, null);
                }
            }
        });
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LocationBubbleHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    LocationBubbleHolder.this.listener.onFormClick(v, getAdapterPosition(), MAP_CLICK_EVENT, null);
                }
            }
        });
    }

    @Override
    public void bind(MessageItem messageItem, ChatMessageAdapter adapter) {
        super.bind(messageItem, adapter);

        final Message message = messageItem.getMessage();
        LocationMetaData meta = (LocationMetaData) message.getMeta();

        // Set bubble color
        Drawable bubbleDrawable;
        Drawable frameDrawable;
        // Starred messages switch the bubble tint, the frame tint and both text styles to the
        // dishonored variants together.
        if (message instanceof StarredMessage) {
            bubbleDrawable = ViewUtils.getTintedDrawable(context, R.drawable.chat_bubble, R.color.chat_bubble_dishonored);
            frameDrawable = ViewUtils.getTintedDrawable(context, R.drawable.chat_image_frame, R.color.chat_image_frame_dishonored);
            TextViewCompat.setTextAppearance(titleText, R.style.ChatBubbleText_Dishonored);
            TextViewCompat.setTextAppearance(subtitleText, R.style.ChatBubbleText_Dishonored);

        } else {
            bubbleDrawable = ViewUtils.getTintedDrawable(context, R.drawable.chat_bubble, R.color.chat_bubble_honored);
            frameDrawable = ViewUtils.getTintedDrawable(context, R.drawable.chat_image_frame, R.color.chat_image_frame_honored);
            TextViewCompat.setTextAppearance(titleText, R.style.ChatBubbleText_Honored);
            TextViewCompat.setTextAppearance(subtitleText, R.style.ChatBubbleText_Honored);
        }
        ViewUtils.setBackgroundCompat(contentLayout, bubbleDrawable);
        ViewUtils.setBackgroundCompat(frame, frameDrawable);

        // Set bubble padding
        int padding = (int) ViewUtils.dpToPx(context, 4);
        contentLayout.setPadding(padding, padding, padding, padding);

        // Cancel any pending load for this holder
        ServiceLocator.getImageLoader(context.getApplicationContext()).cancelRequest(bitmapTarget);

        // Load image
        FrameLayout.LayoutParams photoParams = (FrameLayout.LayoutParams) photoView.getLayoutParams();
        // The image view always gets the precomputed size, so the bubble has the same dimensions
        // before and after the map loads.
        photoParams.width = imageWidth;
        photoParams.height = imageHeight;

        photoView.setImageDrawable(null);
        String localPathLegacy = FilePaths.getMapImagePath(context, adapter.getChatSession().getTbId(), message);
        // A cached file is loaded straight into the view with the rounded transformation. The
        // request below fetches a map of exactly the display size and goes to bitmapTarget
        // instead.
        if (new File(localPathLegacy).exists()) {
            Uri imageUri = UriUtils.fromPath(localPathLegacy);
            ServiceLocator.getImageLoader(context).load(imageUri)
                    .transform(new RoundedBitmapTransformation(cornerRadius, cornerRadius, 0, 0))
                    .resize(imageWidth, imageHeight)
                    .centerInside()
                    .into(photoView);

        } else {
            String mapImageUrl = MapUrlBuilder.buildStaticMapUrl(meta.getLocation().latitude,
                    meta.getLocation().longitude, imageWidth, imageHeight, 17);
            ServiceLocator.getImageLoader(context).load(mapImageUrl)
                    .resize(imageWidth, imageHeight)
                    .onlyScaleDown().centerCrop()
                    .into(bitmapTarget);
        }

        // Update title and subtitle
        boolean showTitle = false;
        boolean showSubtitle = false;
        // A null or empty title or address counts as absent and hides that line.
        if (!TextUtils.isEmpty(meta.getTitle())) showTitle = true;
        if (!TextUtils.isEmpty(meta.getAddress())) showSubtitle = true;

        if (showTitle) {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(meta.getTitle());
        } else {
            titleText.setVisibility(View.GONE);
        }
        if (showSubtitle) {
            subtitleText.setVisibility(View.VISIBLE);
            subtitleText.setText(meta.getAddress());
        } else {
            subtitleText.setVisibility(View.GONE);
        }

        // The margins depend on which lines are visible. With both, the title gets a 10dp top
        // margin and the address gets 3dp above and 6dp below. With only one, that line gets 10dp
        // above and 6dp below.
        if (showSubtitle && showTitle) {
            LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) titleText.getLayoutParams();
            titleParams.topMargin = (int) ViewUtils.dpToPx(context, 10);
            LinearLayout.LayoutParams subtitleParams = (LinearLayout.LayoutParams) subtitleText.getLayoutParams();
            subtitleParams.topMargin = (int) ViewUtils.dpToPx(context, 3);
            subtitleParams.bottomMargin = (int) ViewUtils.dpToPx(context, 6);

        } else if (showTitle) {
            LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) titleText.getLayoutParams();
            titleParams.topMargin = (int) ViewUtils.dpToPx(context, 10);
            titleParams.bottomMargin = (int) ViewUtils.dpToPx(context, 6);

        } else if (showSubtitle) {
            LinearLayout.LayoutParams subtitleParams = (LinearLayout.LayoutParams) subtitleText.getLayoutParams();
            subtitleParams.topMargin = (int) ViewUtils.dpToPx(context, 10);
            subtitleParams.bottomMargin = (int) ViewUtils.dpToPx(context, 6);
        }
    }

    /**
     * Saves the fetched map for the message in itemView's tag, then loads the saved file into
     * photoView with the same rounding and size as the cached path. If saving fails, nothing is
     * shown.
     */
    private ImageLoadCallback bitmapTarget = new ImageLoadCallback() {
        @Override
        public void onResourceReady(Bitmap resource, ImageLoader.LoadSource transition) {
            if (itemView.getTag() != null && itemView.getTag() instanceof Message) {
                Message message = (Message) itemView.getTag();

                String localPathLegacy = FilePaths.getMapImagePath(context, adapter.getChatSession().getTbId(), message);
                boolean saved = SecureFileCrypto.saveBitmap(resource, localPathLegacy, ImageConstants.IMAGE_COMPRESS_FORMAT, 100, true);

                if (saved) {
                    Uri imageUri = UriUtils.fromPath(localPathLegacy);
                    ServiceLocator.getImageLoader(context).load(imageUri)
                            .transform(new RoundedBitmapTransformation(cornerRadius, cornerRadius, 0, 0))
                            .resize(imageWidth, imageHeight)
                            .centerInside()
                            .into(photoView);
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
