/*
 * Renders a chat link preview card from the Open Graph meta tags carried by a
 * TextContent.LinkPreview. bindPreview inflates a new card, points the child view fields at it and
 * uses og:type to choose an image-only, video or plain-link layout; clearPreview empties and hides
 * the view. All three layouts load their picture through loadImage, which stores an ImageTag on
 * imageView. It then shows a local media file if one already exists, or downloads into
 * imageTarget. That callback saves the downloaded bitmap to the same media path and reloads it
 * from disk with the size, scale type and corner radius read back from the tag, so later binds
 * take the local branch.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allara.teamwork.R;

import java.io.File;
import java.util.Locale;

import unnamed.AccountInfo;
import unnamed.FilePaths;
import unnamed.ImageConstants;
import unnamed.ImageLoadCallback;
import unnamed.ImageLoader2;
import unnamed.LinkPreviewParser;
import unnamed.Message;
import unnamed.RequestBuilder;
import unnamed.RoundedBitmapTransformation;
import unnamed.SecureFileCrypto;
import unnamed.ServiceLocator;
import unnamed.TextContent;
import unnamed.UriUtils;
import unnamed.ViewUtils;

public class MessageLinkPreviewView extends FrameLayout {

    /**
     * Read when the card is tapped; while it is null, taps do nothing.
     */
    private OnPreviewClickListener listener;
    /**
     * These point into the card inflated by the latest bindPreview and are reassigned on every
     * bind; the private bind helpers depend on bindPreview having set them first.
     */
    private FrameLayout imageContainer;
    private ImageView imageView;
    private TextView durationView;
    private LinearLayout textContainer;
    private TextView titleView;
    private TextView siteNameView;
    private TextView descriptionView;
    /**
     * Width in pixels given by the caller; computeImageSize derives the largest allowed image side
     * from it.
     */
    private int containerWidth;

    // 大图Target
    private ImageLoadCallback imageTarget = new ImageLoadCallback() {
        // Runs after a network download finishes. It reads whatever ImageTag the view holds at
        // that moment, so the size and scale come from the most recent loadImage call.
        @Override
        public void onResourceReady(Bitmap bitmap, ImageLoader2.LoadedFrom loadedFrom) {
            if (imageView != null && imageView.getTag() != null
                    && imageView.getTag() instanceof ImageTag) {
                ImageTag tag = (ImageTag) imageView.getTag();
                String path = FilePaths.getMediaPath(getContext(), tag.message.getTbId(), tag.attachment);
                // If saving fails the method returns and the placeholder stays, because the
                // downloaded bitmap is never put into the view directly.
                if (!SecureFileCrypto.saveBitmap(bitmap, path, ImageConstants.IMAGE_COMPRESS_FORMAT,
                        100, true)) {
                    return;
                }

                Uri data = UriUtils.fromPath(path);
                RequestBuilder loader = ServiceLocator.getImageLoader(getContext()).load(data);

                // Same scale handling as the local branch of loadImage: crop and inside both
                // resize to the tag size first, while any other type only fits, with no resize.
                switch (tag.scaleType) {
                    case CENTER_CROP:
                        loader.resize(tag.width, tag.height);
                        loader.centerCrop();
                        break;
                    case CENTER_INSIDE:
                        loader.resize(tag.width, tag.height);
                        loader.centerInside();
                        break;
                    default:
                        loader.fitCenter();
                        break;
                }

                loader.transform(new RoundedBitmapTransformation(tag.radius, tag.radius, tag.radius, tag.radius))
                        .into(imageView);
            }
        }

        // Failure and clear are ignored, so the placeholder set by loadImage stays visible.
        @Override
        public void onLoadFailed(Drawable errorDrawable) {
        }

        @Override
        public void onLoadCleared(Drawable placeholderDrawable) {
        }
    };

    public interface OnPreviewClickListener {
        void onPreviewClick(View v);
    }

    public void setOnViewListener(OnPreviewClickListener listener) {
        this.listener = listener;
    }

    /**
     * No constructor builds children; the view stays empty until bindPreview runs.
     */
    public MessageLinkPreviewView(Context context) {
        super(context);
    }

    public MessageLinkPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageLinkPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MessageLinkPreviewView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // 绑定链接预览
    public void bindPreview(int containerWidth, final AccountInfo message, final Message attachment, TextContent.LinkPreview data) {
        ServiceLocator.getImageLoader(getContext().getApplicationContext()).into(imageTarget);
        this.removeAllViews();
        this.setVisibility(VISIBLE);

        this.containerWidth = containerWidth;

        // Inflated without a parent, so the layout's root size attributes are ignored; the card
        // gets MATCH_PARENT by WRAP_CONTENT when it is added at the end of bindPreview.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.v3_chat_message_preview, null);
        // The whole card is one click target, and the listener receives the inflated card rather
        // than this view.
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPreviewClick(v);
                }
            }
        });

        // 获取控件
        imageContainer = (FrameLayout) view.findViewById(R.id.image_container);
        imageView = (ImageView) view.findViewById(R.id.image_view);
        durationView = (TextView) view.findViewById(R.id.duration_view);
        textContainer = (LinearLayout) view.findViewById(R.id.text_container);
        titleView = (TextView) view.findViewById(R.id.title_view);
        siteNameView = (TextView) view.findViewById(R.id.sitename_view);
        descriptionView = (TextView) view.findViewById(R.id.description_view);

        // 获取元数据
        switch (LinkPreviewParser.optValue(data.getMetaTags(), "og:type")) {
            // Chooses the layout from og:type; any value other than image or video gets the link
            // layout.
            case "image":
                bindImagePreview(getContext(), message, attachment, data);
                break;
            case "video":
                bindVideoPreview(getContext(), message, attachment, data);
                break;
            default:
                bindLinkPreview(getContext(), message, attachment, data);
                break;
        }

        // 添加到view
        this.addView(view, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    // 取消链接地址
    public void clearPreview() {
        ServiceLocator.getImageLoader(getContext().getApplicationContext()).into(imageTarget);
        this.removeAllViews();
        this.setVisibility(GONE);
    }

    // 绑定图片类型链接地址
    private void bindImagePreview(Context context, final AccountInfo message, final Message attachment, TextContent.LinkPreview data) {
        // Image-only card: the text block is hidden and the picture is scaled to fit inside the
        // box from computeImageSize.
        String mediaUri = LinkPreviewParser.optValue(data.getMetaTags(), "og:image");
        String mediaW = LinkPreviewParser.optValue(data.getMetaTags(), "og:image:width");
        String mediaH = LinkPreviewParser.optValue(data.getMetaTags(), "og:image:height");

        imageContainer.setVisibility(VISIBLE);
        durationView.setVisibility(GONE);
        textContainer.setVisibility(GONE);

        Pair<Integer, Integer> size = computeImageSize(context, mediaW, mediaH);
        int width = size.first;
        int height = size.second;
        int radius = context.getResources().getDimensionPixelOffset(R.dimen.corner_radius);
        GradientDrawable placeholder = new GradientDrawable();
        placeholder.setShape(GradientDrawable.RECTANGLE);
        placeholder.setColor(Color.parseColor("#0D000000"));
        // The placeholder is half the target height, so the card starts shorter than the image it
        // waits for; for a 588 by 588 box it is 588 by 294.
        placeholder.setSize(width, height / 2);
        // When og:image is empty, data.getUrl() is passed as the image address.
        loadImage(context, message, attachment, placeholder, radius, width, height,
                TextUtils.isEmpty(mediaUri) ? data.getUrl() : mediaUri, ImageView.ScaleType.CENTER_INSIDE);
    }

    // 绑定视频类型链接地址
    private void bindVideoPreview(Context context, final AccountInfo message, final Message attachment, TextContent.LinkPreview data) {
        // Video card: the text always shows. When og:image is set, the thumbnail goes below the
        // text with an optional duration badge; without it, only the text shows.
        String panorUri = LinkPreviewParser.optValue(data.getMetaTags(), "og:url");
        String panorTitle = LinkPreviewParser.optValue(data.getMetaTags(), "og:title");
        String panorDesc = LinkPreviewParser.optValue(data.getMetaTags(), "og:description");
        String panorSite = LinkPreviewParser.optValue(data.getMetaTags(), "og:site_name");
        String mediaUri = LinkPreviewParser.optValue(data.getMetaTags(), "og:image");
        String mediaW = LinkPreviewParser.optValue(data.getMetaTags(), "og:image:width");
        String mediaH = LinkPreviewParser.optValue(data.getMetaTags(), "og:image:height");
        setTexts(data.getUrl(), panorUri, panorTitle, panorDesc, panorSite);

        if (!TextUtils.isEmpty(mediaUri)) {
            imageContainer.setVisibility(VISIBLE);

            Pair<Integer, Integer> size = computeImageSize(context, mediaW, mediaH);
            int width = size.first;
            int height = size.second;
            int radius = context.getResources().getDimensionPixelOffset(R.dimen.corner_radius);
            GradientDrawable placeholder = new GradientDrawable();
            placeholder.setShape(GradientDrawable.RECTANGLE);
            placeholder.setColor(Color.parseColor("#0D000000"));
            placeholder.setSize(width, height / 2);

            // og:video:duration is treated as whole seconds; a value that does not parse is shown
            // as 0:00.
            String duration = LinkPreviewParser.optValue(data.getMetaTags(), "og:video:duration");
            if (!TextUtils.isEmpty(duration)) {
                durationView.setText(formatDuration(duration));
                durationView.setVisibility(View.VISIBLE);
            } else {
                durationView.setVisibility(View.GONE);
            }

            loadImage(context, message, attachment, placeholder, radius, width, height,
                    mediaUri, ImageView.ScaleType.CENTER_INSIDE);

            // These params assume both containers are children of a RelativeLayout in the card
            // layout. The text block gets no rules and stays at the top, and the image is placed
            // 5dp below it.
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params1.addRule(RelativeLayout.BELOW, R.id.text_container);
            params1.topMargin = (int) ViewUtils.dpToPx(context, 5);
            imageContainer.setLayoutParams(params1);

            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textContainer.setLayoutParams(params2);
        } else {
            imageContainer.setVisibility(View.GONE);
        }
    }

    // 绑定普通类型链接地址
    private void bindLinkPreview(Context context, final AccountInfo message, final Message attachment, TextContent.LinkPreview data) {
        // Plain link card: a square thumbnail, circle_image_2 on each side, is center-cropped to
        // the left of the text, which is moved right of it with a 5dp margin; without og:image
        // only the text shows.
        String panorUri = LinkPreviewParser.optValue(data.getMetaTags(), "og:url");
        String panorTitle = LinkPreviewParser.optValue(data.getMetaTags(), "og:title");
        String panorDesc = LinkPreviewParser.optValue(data.getMetaTags(), "og:description");
        String panorSite = LinkPreviewParser.optValue(data.getMetaTags(), "og:site_name");
        String mediaUri = LinkPreviewParser.optValue(data.getMetaTags(), "og:image");
        setTexts(data.getUrl(), panorUri, panorTitle, panorDesc, panorSite);

        if (!TextUtils.isEmpty(mediaUri)) {
            int width = context.getResources().getDimensionPixelOffset(R.dimen.circle_image_2);
            int height = context.getResources().getDimensionPixelOffset(R.dimen.circle_image_2);
            int radius = context.getResources().getDimensionPixelOffset(R.dimen.corner_radius);
            GradientDrawable placeholder = new GradientDrawable();
            placeholder.setShape(GradientDrawable.RECTANGLE);
            placeholder.setColor(Color.parseColor("#0D000000"));
            // Unlike the other two layouts, the placeholder here has the full thumbnail size.
            placeholder.setSize(width, height);

            imageContainer.setVisibility(VISIBLE);
            durationView.setVisibility(View.GONE);
            loadImage(context, message, attachment, placeholder, radius, width, height,
                    mediaUri, ImageView.ScaleType.CENTER_CROP);

            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            imageContainer.setLayoutParams(params1);

            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.addRule(RelativeLayout.RIGHT_OF, R.id.image_container);
            params2.leftMargin = (int) ViewUtils.dpToPx(context, 5);
            textContainer.setLayoutParams(params2);
        } else {
            imageContainer.setVisibility(GONE);
        }
    }


    /**
     * 加载图片
     *
     * @param placeholder 占位符
     * @param radius      角度半径
     * @param width       目标宽度
     * @param height      目标高度
     * @param mediaUri    图片地址
     * @param scaleType   图片显示方式（居中、全填、缩放）
     */
    private void loadImage(Context context, final AccountInfo message, final Message attachment, Drawable placeholder,
                           int radius, int width, int height, String mediaUri, ImageView.ScaleType scaleType) {
        // The tag has to be set before any load starts, because imageTarget reads the width,
        // height, scale type and radius from it when a download finishes.
        imageView.setTag(new ImageTag(message, attachment, radius, width, height, scaleType));
        imageView.setImageDrawable(placeholder);
        // The cache file is keyed by the account's tbId and the attachment, not by mediaUri, so a
        // file already there is shown whatever address is passed.
        String path = FilePaths.getMediaPath(context, message.getTbId(), attachment);
        File sourceFile = new File(path);
        if (sourceFile.exists()) {
            // 加载本地图片
            Uri data = UriUtils.fromPath(path);
            RequestBuilder loader = ServiceLocator.getImageLoader(context).load(data);
            switch (scaleType) {
                case CENTER_CROP:
                    loader.resize(width, height);
                    loader.centerCrop();
                    break;
                case CENTER_INSIDE:
                    loader.resize(width, height);
                    loader.centerInside();
                    break;
                default:
                    loader.fitCenter();
                    break;
            }
            loader.transform(new RoundedBitmapTransformation(radius, radius, radius, radius)).into(imageView);
        } else {
            // Addresses that do not start with http, such as scheme-relative ones beginning with
            // //, get http: prepended; https addresses already start with http and pass unchanged.
            // The result is downloaded into imageTarget rather than straight into the view.
            String url = mediaUri;
            if (!url.startsWith("http")) {
                url = "http:" + url;
            }
            // 加载图片
            ServiceLocator.getImageLoader(context).load(url).into(imageTarget);
        }
    }

    /**
     * type receives data.getUrl() from both callers and is used only as the fallback for the last
     * text line. og:description goes into siteNameView and descriptionView gets the site name or a
     * host; the title keeps one line when there is a description and two when there is none.
     */
    private void setTexts(String type, String panorUri, String panorTitle, String panorDesc, String panorSite) {
        // 设置控件
        textContainer.setVisibility(View.VISIBLE);
        titleView.setText(panorTitle);

        if (TextUtils.isEmpty(panorDesc)) {
            titleView.setMaxLines(2);
            siteNameView.setVisibility(View.GONE);
        } else {
            titleView.setMaxLines(1);
            siteNameView.setText(panorDesc);
            siteNameView.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(panorSite)) {
            descriptionView.setText(panorSite);
        } else {
            // Host fallback: og:url is preferred and the page URL is used otherwise. When getHost
            // yields nothing, as it does for a string without a scheme, the whole string is shown.
            String target = TextUtils.isEmpty(panorUri) ? type : panorUri;
            String result = null;
            try {
                result = Uri.parse(target).getHost();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(result)) {
                descriptionView.setText(result);
            } else {
                descriptionView.setText(target);
            }
        }
    }

    /**
     * Each side is capped on its own at containerWidth minus 3dp on each edge, and missing,
     * unparseable or non-positive values give a square of that cap. With containerWidth 600 and
     * 3dp = 6px the cap is 588: tags 400 and 300 stay 400 by 300, while 1200 and 800 become 588 by
     * 588.
     */
    private Pair<Integer, Integer> computeImageSize(Context context, String mediaW, String mediaH) {
        // The cast applies before the multiplication, so the 3dp value is truncated to whole
        // pixels and then doubled.
        int detectedWidth = containerWidth - (int) ViewUtils.dpToPx(context, 3) * 2;
        int width = -1, height = -1;
        if (!TextUtils.isEmpty(mediaW) && !TextUtils.isEmpty(mediaH)) {
            try {
                width = Integer.parseInt(mediaW);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (width > detectedWidth) width = detectedWidth;

            try {
                height = Integer.parseInt(mediaH);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (height > detectedWidth) height = detectedWidth;
        }
        if (width <= 0 || height <= 0) {
            width = detectedWidth;
            height = detectedWidth;
        }
        return Pair.create(width, height);
    }

    /**
     * Carries one load's parameters from loadImage to imageTarget through the view tag, since the
     * async callback receives only the bitmap. As an inner class, each instance holds a reference
     * to the enclosing view.
     */
    class ImageTag {

        AccountInfo message;
        Message attachment;
        int radius;
        int width;
        int height;
        ImageView.ScaleType scaleType;

        public ImageTag(AccountInfo message, Message attachment, int radius, int width, int height, ImageView.ScaleType scaleType) {
            this.message = message;
            this.attachment = attachment;
            this.radius = radius;
            this.width = width;
            this.height = height;
            this.scaleType = scaleType;
        }
    }

    /**
     * Splits a count of seconds into the fields named below: 3725 gives days 1, hours 2, minutes 5
     * and prints 1:2:05, while 125 gives 2:05. Input that does not parse leaves seconds at -1 and
     * returns 0:00.
     */
    private String formatDuration(String duration) {
        int seconds = -1;
        try {
            seconds = Integer.parseInt(duration);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String formatTime = "0:00";
        if (seconds != -1) {
            long days = seconds / 3600;
            long hours = seconds % 3600 / 60;
            long minutes = seconds % 3600 % 60;
            if (days > 0) {
                formatTime = String.format(Locale.getDefault(), "%d:%d:%02d", days, hours, minutes);
            } else {
                formatTime = String.format(Locale.getDefault(), "%d:%02d", hours, minutes);
            }
        }
        return formatTime;
    }
}
